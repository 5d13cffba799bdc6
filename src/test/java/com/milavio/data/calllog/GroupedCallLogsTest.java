/*
 * Adds calls dated 3000, 2000 and 1000 in that order and expects getFirstCallDate to be -1 while
 * the group is empty, then 1000, which is both the last call added and the earliest.
 */
package com.milavio.data.calllog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GroupedCallLogsTest {

    @Test
    public void firstCallDateIsTheLastAddedCallOrMinusOne() {
        GroupedCallLogs group = new GroupedCallLogs();
        assertEquals(-1, group.getFirstCallDate());

        for (long date : new long[]{3000, 2000, 1000}) {
            CallLogData call = new CallLogData();
            call.setCallDate(date);
            group.addCallLog(call);
        }
        assertEquals(3, group.getCallLogsList().size());
        assertEquals(1000, group.getFirstCallDate());
    }
}
