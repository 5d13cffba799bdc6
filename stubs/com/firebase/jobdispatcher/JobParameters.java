// Stand-in for Firebase JobDispatcher (not served here): what a started job knows of itself.
package com.firebase.jobdispatcher;

public interface JobParameters {

    String getTag();
}
