package com.algolia.search;

import com.algolia.internal.IndexCompiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class compiles an index from a collection of objects implementing Indexable interface.
 */
@SuppressWarnings("rawtypes")
class IndexWriter<T extends Indexable> {
	Serializer writer;   // User data serializer
	private IndexCompiler compiler;
    private List<IndexEntry> entries;

    /**
     * Sort key for entries: first Indexable.compare, then the first string from textToIndex(). An
     * entry with a string sorts before one without, e.g. "b" before null.
     */
    private class IndexEntry implements Comparable<IndexEntry>
    {
    	public T userData;
    	public String firstStringToIndex;
    	
    	public IndexEntry(T data)
    	{
    		userData = data;
    		List<String> stringsToIndex = userData.textToIndex();
    		if ((stringsToIndex == null) || (stringsToIndex.size() == 0))
    			firstStringToIndex = null;
    		else
    			firstStringToIndex = stringsToIndex.get(0);    		
    	}
    	
		@Override
		public int compareTo(IndexEntry entry) {
			int ret = this.userData.compare(entry.userData);
			if (ret != 0)
				return ret;
			if ((this.firstStringToIndex != null) && (entry.firstStringToIndex == null))
				ret = -1;
			else if ((this.firstStringToIndex == null) && (entry.firstStringToIndex != null))
				ret = 1;
			else if ((this.firstStringToIndex == null) && (entry.firstStringToIndex == null))
				ret = 0;
			else
				ret = this.firstStringToIndex.compareTo(entry.firstStringToIndex);
			return ret;
		}
    	
    }
    
    /**
     * Creates an IndexWriter object which can be used to compile an index
     *  
     * @param debug enables verbose output
     * @param classObject Object used to determine the indexed object class version number (can be null)
     * @param appId application ID
     * @param apiKey API key
     * @param version version of the index
     */
    public IndexWriter(boolean debug, Class<T> classObject, String appId, String apiKey, IndexVersion version) {
    	// classVersion() is read from a fresh instance, so T needs an accessible no-argument
    	// constructor. Any failure surfaces as a RuntimeException. With a null class the version
    	// stays 0.
    	int classVersionNumber = 0;
    	
    	if (classObject != null) {
			try {
    			// Get the class version number
				classVersionNumber = classObject.newInstance().classVersion();
			} catch (Exception e) {
    			throw new RuntimeException(e);  				
			}
    	}

    	// Create an index compiler 
    	compiler = new IndexCompiler(debug, classVersionNumber, appId, apiKey);
    	// Maps each older format to compiler level 0 to 4, and any other version keeps the
    	// compiler default. This must run before the Serializer is created, since the Serializer
    	// takes getBinaryVersion() from the compiler.
    	switch (version)
    	{
		case ALGOLIA_SEARCH_1_0:
	    	compiler.saveForOldVersions(0);				
			break;
		case ALGOLIA_SEARCH_1_1:
	    	compiler.saveForOldVersions(1);				
			break;
		case ALGOLIA_SEARCH_2_0:
	    	compiler.saveForOldVersions(2);				
			break;
		case ALGOLIA_SEARCH_2_1:
	    	compiler.saveForOldVersions(3);				
			break;
		case ALGOLIA_SEARCH_2_2:
	    	compiler.saveForOldVersions(4);				
			break;
		default:
    		break;
    	}
    	
    	// Create a serializer 
    	writer = new Serializer(compiler.getBinaryVersion());
    	
    	// User data cache
    	entries = new ArrayList<IndexEntry>();
    }

    /**
     * Adds an entry to the index.
     *  
     * @param userData Object to index
     */
    public void addEntry(T userData)
    {
		// A null UID is rejected when the entry is added, not at compile time.
		if (userData.getUID() == null)
			throw new RuntimeException("getUID() method cannot return null");
    	entries.add(new IndexEntry(userData));
    }

    /**
     * Compiles an index file from the added entries to compile.
     *  
     * @param destinationPath Path of the index file to create
     */
    public boolean compileToFile(String destinationPath) {
    	// Sorting first fixes the order. count then falls from size-1 to 0, so with 3 entries the
    	// first sorted one gets 2 and the last gets 0. An empty writer passes nothing to the
    	// compiler.
    	try
    	{
	    	// Sort the entries
	    	Collections.sort(entries);
	    	
	    	// Compile entries
	        int count = entries.size() - 1;
	        byte[] dataBuffer;	        
	        String[] userStrings;
	    	for (IndexEntry entry : entries) {
	        	dataBuffer = null;
	    		if (entry.userData != null) {
	    			// Reset per entry so each buffer holds only this entry's serialized data.
	    			writer.reset();
	    			entry.userData.serialize(writer);
	    			dataBuffer = writer.getResult();
	    		}
	    		List<String> stringsToIndex = entry.userData.textToIndex();
	    		if ((stringsToIndex == null) || (stringsToIndex.size() == 0)) {
	    			userStrings = new String[0];
	    		} else {
	    			// Null strings are dropped, e.g. ["a", null, "b"] becomes ["a", "b"].
	    			int count2 = 0;
	    			for (int i = 0; i < stringsToIndex.size(); i++)
	    				if (stringsToIndex.get(i) != null)
	    					count2++;
	    			userStrings = new String[count2];
	    			int c2 = 0;	    			
	        		for (int j = 0; j < stringsToIndex.size(); j++) {
	        			if (stringsToIndex.get(j) != null) {
	        				userStrings[c2] = stringsToIndex.get(j);
	        				c2++;
	        			}
	        		}
	        	}
	    		// A null tag list stays null, and an empty one becomes an empty array. Null tags
	    		// are dropped.
	    		String[] userTags = null;
	    		List<String> tags = entry.userData.getTags();
	    		if (tags != null) {
	    			int count2 = 0;
	    			for (int i = 0; i < tags.size(); i++)
	    				if (tags.get(i) != null)
	    					count2++;
	    			userTags = new String[count2];
	    			int c2 = 0;
	    			for (int j = 0; j < tags.size(); j++) {
	    				if (tags.get(j) != null) {
	    					userTags[c2] = tags.get(j);
	    					c2++;
	    				}
	    			}
	    		}
	    		compiler.addEntry(userStrings, entry.userData.getUID(), count, dataBuffer, 
	    				          entry.userData.getLatitude(), entry.userData.getLongitude(), 
	    				          userTags);
	    		count--;
			}
	    	// Returns the compiler's result for the atomic file write.
	    	return compiler.compileToFileAtomically(destinationPath);
		} catch (IOException e) {
			// An IOException is rethrown unchecked.
			throw new RuntimeException(e);
		}
    }

    /**
     * Compiles an index as a memory buffer (from the added entries to compile).
     *  
     * @return binary buffer that contains a serialized Algolia Search index.
     */
    public byte[] compile() {
    	try
    	{
	    	// Sort the entries
	    	Collections.sort(entries);    		
	    	
	    	// Compile entries
	        int count = entries.size() - 1;
	        byte[] dataBuffer;	        
	        String[] userStrings;
	    	for (IndexEntry entry : entries) {
	        	dataBuffer = null;
	    		if (entry.userData != null) {
	    			writer.reset();
	    			entry.userData.serialize(writer);
	    			dataBuffer = writer.getResult();
	    		}
	    		List<String> stringsToIndex = entry.userData.textToIndex();
	    		if ((stringsToIndex == null) || (stringsToIndex.size() == 0)) {
	    			userStrings = new String[0];
	    		} else {
	    			// Null strings are dropped, as in compileToFile.
	    			int count2 = 0;
	    			for (int i = 0; i < stringsToIndex.size(); i++)
	    				if (stringsToIndex.get(i) != null)
	    					count2++;
	    			userStrings = new String[count2];
	    			int c2 = 0;
	        		for (int j = 0; j < stringsToIndex.size(); j++) {
	        			if (stringsToIndex.get(j) != null) {
	        				userStrings[c2] = stringsToIndex.get(j);
	        				c2++;
	        			}
	        		}
	        	}
	    		String[] userTags = null;
	    		List<String> tags = entry.userData.getTags();
	    		if (tags != null) {
	    			int count2 = 0;
	    			for (int i = 0; i < tags.size(); i++)
	    				if (tags.get(i) != null)
	    					count2++;
	    			userTags = new String[count2];
	    			int c2 = 0;
	    			for (int j = 0; j < tags.size(); j++) {
	    				if (tags.get(j) != null) {
	    					userTags[c2] = tags.get(j);
	    					c2++;
	    				}
	    			}
	    		}
	    		compiler.addEntry(userStrings, entry.userData.getUID(), count, dataBuffer, 
	    				          entry.userData.getLatitude(), entry.userData.getLongitude(), 
	    				          userTags);
	    		count--;
			}
	    	return compiler.compile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Sets the maximum number of results to provide to automatic suggest queries.
     */
    public void setSuggestNbResults(int nbSuggestResults)
    {
    	compiler.setSuggestNbResults(nbSuggestResults);
    }
}
