/*
 * Adapts a hardware Capture device to the VideoControl interface and forwards every picture
 * setting to the device, returning its result; this includes phase, horizontal scale, and
 * horizontal and vertical offset. Crop geometry lives in the fields inherited from
 * VideoControlBase. The input-size getters refresh the cached size from the device, and crop sends
 * either the chosen rectangle or the whole frame to the device. A settings panel is created on
 * first request and bound to this control, so its edits come back through these methods.
 */
package com.briberia.streaming.tools.media.controls;

import com.briberia.streaming.tools.media.capture.VisionRGB.Capture;
import com.briberia.streaming.tools.media.gui.VisionRGBControlPanel;

import java.awt.Component;

public class VisionRGBControl extends VideoControlBase  
{
    protected Capture   m_CaptureDevice;
    protected VisionRGBControlPanel   m_Component;
    
    /**
     * Reading the input size here primes the cache used by the base-class crop checks. The crop
     * fields are still 0, so the getters also set them to the full frame, giving an uncropped
     * start at 0,0.
     */
    public VisionRGBControl (Capture captureDevice)
    {
        super();
        m_CaptureDevice = captureDevice;
        m_CropWidth = getInputWidth();
        m_CropHeight = getInputHeight();        
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControlBase#getControlComponent
    */
    public Component getControlComponent()
    {
        // The panel is built once and reused, so every caller gets the same component, already
        // wired to this control.
        if(m_Component == null)
        {
          m_Component = new VisionRGBControlPanel();
          m_Component.setVideoControl(this);
        }
        
        return m_Component;
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setBrightness
    */
    public boolean setBrightness(long value)
    {
        return m_CaptureDevice.setBrightness(value);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getBrightness
    */
    public long getBrightness(long type)
    {
        return m_CaptureDevice.getBrightness(type);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setContrast
    */
    public boolean setContrast(long value)
    {
        return m_CaptureDevice.setContrast(value);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getContrast
    */
    public long getContrast(long type)
    {
        return m_CaptureDevice.getContrast(type);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setBlackLevel
    */
    public boolean setBlackLevel(long value)
    {
        return m_CaptureDevice.setBlackLevel(value);
    }
    

    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getBlackLevel
    */
    public long getBlackLevel(long type)
    {
        return m_CaptureDevice.getBlackLevel(type);
    }
    


    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setPhase
    */
    public boolean setPhase(long value)
    {
       return m_CaptureDevice.setPhase(value);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getPhase
    */
    public long getPhase(long type)
    {
        return m_CaptureDevice.getPhase(type);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setHorScale
    */
    public boolean setHorScale(long value)
    {
       return m_CaptureDevice.setHorScale(value);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getHorScale
    */
    public long getHorScale(long type)
    {
        return m_CaptureDevice.getHorScale(type);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setHorOffset
    */
    public boolean setHorOffset(long value)
    {
       return m_CaptureDevice.setHorOffset(value);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getHorOffset
    */
    public long getHorOffset(long type)
    {
        return m_CaptureDevice.getHorOffset(type);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setVerOffset
    */
    public boolean setVerOffset(long value)
    {
       return m_CaptureDevice.setVerOffset(value);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getVerOffset
    */
    public long getVerOffset(long type)
    {
        return m_CaptureDevice.getVerOffset(type);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getFrameRate
    */
    public long getFrameRate(long type)
    {
        // The frame rate is mapped to the device's sample rate in both directions, with the type
        // and value arguments passed unchanged.
        return m_CaptureDevice.getSampleRate(type);
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setFrameRate
    */
    public boolean setFrameRate(long value)
    {
       return m_CaptureDevice.setSampleRate(value);
    }
 
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#crop
    */
    public boolean crop(boolean isCropping)
    {
        
        // The base call records the flag before the device is touched, so isCropping reports the
        // request even if the device refuses it.
        super.crop(isCropping);
        // The device expects corner coordinates: a 320x240 crop at 100, 50 is sent as crop(100,
        // 50, 420, 290). When cropping is off, the whole frame is sent, read fresh from the
        // device, and the stored rectangle is kept.
        if(isCropping)
            return m_CaptureDevice.crop(m_X, m_Y, m_X+m_CropWidth, m_Y+m_CropHeight);
        else
            return m_CaptureDevice.crop(0,0,getInputWidth(), getInputHeight());        
    }  
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getInputWidth
    */
    public int getInputWidth()
    {
        // Each call refreshes the cached width that setCropX and setCropWidth check against; a
        // crop width still at 0 becomes the full input width.
        m_InputWidth = m_CaptureDevice.getInputWidth();  
        if(m_CropWidth == 0)
            m_CropWidth = m_InputWidth;
        return m_InputWidth;
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getInputHeight
    */
    public int getInputHeight()
    {
        // Same refresh for the height, which bounds setCropY and setCropHeight.
        m_InputHeight = m_CaptureDevice.getInputHeight(); 
        if(m_CropHeight == 0)
            m_CropHeight = m_InputHeight;
        return m_InputHeight;
    }
    
    // output
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getScaledWidth
    */
    public int getScaledWidth()
    {
        // Reported by the device itself and independent of the crop fields.
        return m_CaptureDevice.getScaledWidth();
    }
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getScaledHeight
    */
    public int getScaledHeight()
    {
        return m_CaptureDevice.getScaledHeight();
    }
    

    
}
