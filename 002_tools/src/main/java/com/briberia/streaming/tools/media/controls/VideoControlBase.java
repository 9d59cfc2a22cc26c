/*
 * Holds the crop rectangle, the cached input size and the aspect-ratio setting shared by the video
 * controls, and checks each crop change against the cached size. Subclasses own the device: they
 * refresh m_InputWidth and m_InputHeight from it and apply the rectangle when crop is called,
 * while this class only records the cropping flag. With aspect-ratio locking on, setting one crop
 * dimension derives and checks the other before either is stored.
 */
package com.briberia.streaming.tools.media.controls;

import java.awt.Component;

/**
 * A base class for Video Control implementations providing meta operations over capture device
 */
 
public abstract class VideoControlBase implements  VideoControl
{
    
    /**
     * Top-left corner of the crop rectangle within the input frame.
     */
    protected int   m_X;
    protected int   m_Y;
    protected int   m_CropWidth;
    protected int   m_CropHeight;
    /**
     * Cached input size used by every crop bounds check; this class never reads it from a device
     * itself.
     */
    protected int   m_InputWidth;
    protected int   m_InputHeight;
    /**
     * Width divided by height, captured when locking is switched on; 1.0 until then.
     */
    private float   m_AspectRatio = 1.0f;
    private boolean m_KeepAspectRatio = false;
    protected boolean   m_IsCropping = false;
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getControlComponent
    */
    public Component getControlComponent()
    {
        return null;
    }
    
 
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getAspectRatio
    */
    public float getAspectRatio()
    {
        return m_AspectRatio;
    }
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getKeepAspectRatio
    */
    public boolean getKeepAspectRatio()
    {
        return m_KeepAspectRatio;
    }
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setKeepAspectRatio
    */
    public void setKeepAspectRatio(boolean value)
    {
        m_KeepAspectRatio = value;
        if(m_KeepAspectRatio)
        {
            // The ratio is taken once from the current input size, so 720x576 gives 1.25, and it
            // is not recomputed if the input size later changes. Switching locking off leaves the
            // last ratio stored.
            m_AspectRatio = (float) getInputWidth()/getInputHeight();
        }
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setCropX
    */
    public boolean setCropX(int x)
    {
        // x plus crop width must stay within the input width, as in setCropWidth. For example,
        // with input 720 and crop 360, x may go up to 360.
        if((x < 0) || (x+m_CropWidth > m_InputWidth) )
           return false;
        m_X =  x;
        return true;
    }
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setCropY
    */
    public boolean setCropY(int y)
    {
        // Same rule as setCropX, applied to the vertical axis.
        if((y < 0) || (y+m_CropHeight > m_InputHeight) )
           return false;
        m_Y =  y;
        return true;
    }
    
    public int getCropX()
    {
        return m_X;
    }
    
    public int getCropY()
    {
        return m_Y;
    }
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setCropWidth
    */
    public boolean setCropWidth(int width)
    {
        if((width < 0) || (m_X + width > m_InputWidth))
            return false;
        if(m_KeepAspectRatio)
        {
            // Height follows width with the fraction dropped: width 360 at ratio 1.25 gives 288.
            // Both dimensions are checked before anything is stored, so a rejected call leaves the
            // rectangle unchanged.
            int height = (int) (width/m_AspectRatio);
            if(m_Y + height> m_InputHeight)
               return false;
            m_CropHeight = height;
        }
        m_CropWidth = width;
        return true;
    }     
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#setCropHeight
    */
    public boolean setCropHeight(int height)
    {
        if((height < 0)||(m_Y + height > m_InputHeight))
            return false;
        if(m_KeepAspectRatio)
        {
            int width = (int) (height*m_AspectRatio);
            // The derived width is rounded up to an even number: height 289 at ratio 1.25 gives
            // 361.25, which is cut to 361 and then raised to 362. That even width must still fit
            // from m_X.
            while(width%2!=0)
            {
                width++;
            }
            if(m_X + width> m_InputWidth)
               return false;
            m_CropWidth = width;
        }
        m_CropHeight = height;
        return true;
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getCropWidth
    */
    public int getCropWidth()
    {
        return m_CropWidth;
    }
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getCropHeight
    */
    public int getCropHeight()
    {
        return m_CropHeight;
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#isCropping
    */
    public boolean isCropping()
    {
        return m_IsCropping;
    }
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#crop
    */
    public boolean crop(boolean isCropping)
    {
        // Only the flag is kept here; subclasses call this and then send the rectangle to the
        // device.
        m_IsCropping = isCropping;
        return true;
    }
    
    // input
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getInputWidth
    */
    public int getInputWidth()
    {
        return m_InputWidth;
    }
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getInputHeight
    */
    public int getInputHeight()
    {
        return m_InputHeight;
    }
    
    /**
    * @see com.briberia.streaming.tools.media.controls.VideoControl#getDescription
    */
    public String getDescription()
    {
        // Built from the cached size, for example "720x576".
        return    m_InputWidth+"x"+m_InputHeight;
    }
    
}
