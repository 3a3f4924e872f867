package com.ixmelix.IxmelixService;

import com.ixmelix.ErrorCode;

/**
 * Interface to update user interface
 */
public interface IOnUpdateUI {
	/** Update user interface upon task completion
	 */
    public void TaskComplete();
    
    /** Update user interface while task is running
     * @param progress the progress being made
     */
    public void TaskUpdate(int progress);
    
    /** 
     * update to error
     * @param progress the progress being made
     * @param errorCode the error that occurred
     */
    public void onError(int progress, ErrorCode errorCode);
    
}
