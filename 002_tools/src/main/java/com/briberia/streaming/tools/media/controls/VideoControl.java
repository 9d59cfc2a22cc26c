package com.briberia.streaming.tools.media.controls;

/**
 * Adjusts a video capture device: picture levels, sampling, frame rate and the crop rectangle.
 * The flag of the getters is one of MTCaptureDevice.FLAG_MINIMUM, FLAG_MAXIMUM, FLAG_DEFAULT or
 * FLAG_CURRENT. Setters return false when the device refuses the value.
 */
public interface VideoControl extends javax.media.Control
{
    public boolean setBrightness(long value);
    public long getBrightness(long flag);
    public boolean setContrast(long value);
    public long getContrast(long flag);
    public boolean setBlackLevel(long value);
    public long getBlackLevel(long flag);
    public boolean setPhase(long value);
    public long getPhase(long flag);
    public boolean setHorScale(long value);
    public long getHorScale(long flag);
    public boolean setHorOffset(long value);
    public long getHorOffset(long flag);
    public boolean setVerOffset(long value);
    public long getVerOffset(long flag);
    public long getFrameRate(long flag);
    public boolean setFrameRate(long value);

    public float getAspectRatio();
    public boolean getKeepAspectRatio();
    public void setKeepAspectRatio(boolean value);

    public boolean setCropX(int x);
    public boolean setCropY(int y);
    public int getCropX();
    public int getCropY();
    public boolean setCropWidth(int width);
    public boolean setCropHeight(int height);
    public int getCropWidth();
    public int getCropHeight();
    public boolean isCropping();
    public boolean crop(boolean isCropping);

    public int getInputWidth();
    public int getInputHeight();
    public int getScaledWidth();
    public int getScaledHeight();
    public String getDescription();
}
