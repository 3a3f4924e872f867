package com.ixmelix;

import com.ixmelix.IxmelixService.SceneDevice;

public class SceneBuilder {
  public interface OnUserInteractionRequiredListener
  {
    /**
     * Each prompt passes the SceneBuilder that raised it, so one listener can serve several
     * builders and answer the right one.
     */
    void showTriggerSelect(SceneBuilder aBuilder, SceneDevice aDevice);
    void showSensorInstructions(SceneBuilder aBuilder, SceneDevice aDevice);
    void showTapOnLevel(SceneBuilder aBuilder, String aDeviceName);
    void showManualLinkMode(SceneBuilder aBuilder, SceneDevice aDevice);
    void showTryAgain(SceneBuilder aBuilder, String aMessage, boolean shouldUnlinkFirst, SceneDevice aDevice);
  }

  /**
   * Unlike the link prompts, these callbacks get no builder reference, so a listener must already
   * hold the builder it serves.
   */
  public interface OnUserInteractionRequiredUnlinkListener
  {
    void showSensorUnlinkInstructions(SceneDevice aDevice);
    void showRemoveSceneMember(SceneDevice aDevice);
    void showManualUnlinkMode(SceneDevice aDevice);
    void onSensorUnlinkComplete(SceneDevice aDevice, boolean aSuccess);
  }

  public interface OnLinkEventListener
  {
    void onBeginLinking(String aDeviceName);
    void onUpdateLinking(String aDeviceName);
    void onControllerLinkComplete(SceneDevice aSceneDevice, boolean isRemote);
    void onFinished();
    void onError(SceneDevice aSceneDevice, String aMsg, boolean isRemote);
  }

  public interface OnUnlinkEventListener
  {
    public void onBeginUnlinking(String aDeviceName);
    public void onFinished();
    public void onError(SceneDevice aSceneDevice, String aMsg, boolean aReconnectedAndWaitForFinish);
    public void onUpdate(String aDeviceName);
  }

  /**
   * Private, so the status values cannot appear in any public callback.
   */
  private enum LinkingStatus
  {
    LINKING, UPDATING, UNLINKING, FINISHED
  }

  /**
   * Private, so only SceneBuilder's own code can implement or call it.
   */
  private interface GetDeviceInfoListener
  {
    public void onStart();
    public void onComplete();
  }

  public interface OnCancelListener
  {
    public void onCanceled();
  }
}
