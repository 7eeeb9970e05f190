/*
 * Callback that receives either a search result or an integer error code.
 */
package com.pridaza.irapi;

public interface ISearchRemoteCallback
{
    void onResultReceived(SearchResult searchResult);

    void onError(int result);
}
