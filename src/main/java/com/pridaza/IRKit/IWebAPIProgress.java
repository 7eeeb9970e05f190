/*
 * Lets a web API job check cancellation and report a step limit and progress.
 */
package com.pridaza.IRKit;

public interface IWebAPIProgress {
    public boolean isCancelled();

    public void postLimit(int step);

    public void postProgress(int step);

}
