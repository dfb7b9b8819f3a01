/*
 * Holds the settings for stepping speed and pitch as loops repeat: an enable flag, loops between
 * changes, step size and number of steps for each, plus fixed bounds.
 */
package com.belnovio.asdlite;

//Bonus features shared between different libs
public class ChangeAtNewLoopData{
    public final double kMinTimeStretch = 0.5;
    public final double kMaxTimeStretch = 4.0;
    public final double kMinPitchChange = -12.0;
    public final double kMaxPitchChange = 12.0;
    public boolean bChangeSpeedEnabled = false;
    public boolean bChangePitchEnabled = false;
    public int iNumberOfLoopsBeforeNewSpeed = 1;
    public int iChangeSpeedByPercentAtNewLoop = 0;
    public int iChangeSpeedNumberIncrements = 1;
    public int iNumberOfLoopsBeforeNewPitch = 1;
    public int iChangePitchAtNewLoop = 0;
    public int iChangePitchNumberIncrements = 1;
};
