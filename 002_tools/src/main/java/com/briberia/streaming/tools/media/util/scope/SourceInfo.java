/*
 * Describes one video source by a format index, color frame and line number, and fills derived
 * values (video type, transmitted lines, samples per line) from parallel tables indexed by that
 * format. Every field starts at UNKNOWN (-1). setVideoFormat must run before setColorFrame or
 * setLineNumber, which throw otherwise, and the three-argument constructor calls them in that
 * order. The predicates and description methods return false or fallback text while the fields
 * they need are still unknown. Static lookups read the same tables without an instance.
 */
package com.briberia.streaming.tools.media.util.scope;

/**
 * Describes a video source: its format, color frame and line number.
 */
public class SourceInfo 
{
    static final public int UNKNOWN = -1;

    static final public int VIDEO_FORMAT_NTSC   = 0;
    static final public int VIDEO_FORMAT_PAL    = 1;
    static final public int VIDEO_FORMAT_PALM   = 2;
    static final public int VIDEO_FORMAT_PALN   = 3;
    static final public int VIDEO_FORMAT_SECAM  = 4;
    static final public int VIDEO_FORMAT_SDI_525= 5;
    static final public int VIDEO_FORMAT_SDI_625= 6;

    static final public int DIGITAL_VIDEO = 0;
    static final public int ANALOG_VIDEO  = 1;

    /**
     * The six arrays are parallel: each index is one VIDEO_FORMAT_ constant, and FORMAT_TYPE
     * reuses DIGITAL_VIDEO (0) and ANALOG_VIDEO (1). Adding a format therefore needs an entry in
     * every array, at the same index.
     */
    protected static final String FORMAT_NAME[] = {"NTSC","PAL","PAL-M","PAL-N","SECAM", "SDI 525", "SDI 625"};
    protected static final int FORMAT_LINES[]          = {525,   625,   525,   625,   625, 525, 625};
    protected static final int FORMAT_FRAMES[]         = {  4,     8,     8,     8,     8,   1,   1};
    protected static final int FORMAT_SPL[]            = {858,   864,   858,   864,   864,1716,1728};
    protected static final int FORMAT_TYPE[]           = {  1,     1,     1,     1,     1,   0,   0};
    protected static final int FORMAT_TRANSMITTED_LINES[]= {1,     2,     2,     2,     2,   1,   1};

    private int videoFormat = UNKNOWN;
    private int colorFrame = UNKNOWN;
    private int lineNumber = UNKNOWN;
    private int videoType  = UNKNOWN;
    private int tlpm = UNKNOWN;
    private int spl  = UNKNOWN;

    public  SourceInfo() { }
    public  SourceInfo(int videoFormat, int colorFrame, int lineNumber)
    {
        setVideoFormat(videoFormat);
        setColorFrame(colorFrame);
        setLineNumber(lineNumber);
    } //SourceInfo

    public void setVideoFormat(int videoFormat)
    {
        // The bound is checked against FORMAT_SPL, whose length of seven matches the other tables,
        // so any index that passes is valid for all of them.
        if((videoFormat < 0) || (videoFormat >= FORMAT_SPL.length))
            throw new IllegalArgumentException("Illegal value for videoFormat ("+videoFormat+")");
        this.videoFormat = videoFormat;
        // The derived values are copied here once, so their getters return them without a table
        // lookup and stay UNKNOWN until a format is set.
        this.videoType  =  FORMAT_TYPE[videoFormat];
        this.tlpm = FORMAT_TRANSMITTED_LINES[videoFormat];
        this.spl = FORMAT_SPL[videoFormat];
    } //setVideoFormat
    public  int  getVideoFormat()
    {
        return videoFormat;
    } //getVideoFormat

    public void setColorFrame(int colorFrame)
    {
        if(colorFrame < 0)
            throw new IllegalArgumentException("Color frame must be > 0");
        if(videoFormat == UNKNOWN)
            throw new IllegalArgumentException("Video format must be set first");
        // The frame is stored modulo the format's frame count. For example, NTSC has 4 frames, so
        // 6 is stored as 2, and both SDI formats have 1 frame, so they always store 0.
        this.colorFrame = colorFrame%FORMAT_FRAMES[videoFormat];
    } //setColorFrame
    public  int  getColorFrame()
    {
        return colorFrame;
    } //getColorFrame

    public void setLineNumber(int lineNumber) {
        if(lineNumber < 1)
            throw new IllegalArgumentException("Line number must be > 0");
        if(videoFormat == UNKNOWN)
            throw new IllegalArgumentException("Video format must be set first");
        this.lineNumber = lineNumber;
    } //setLineNumber
    public  int  getLineNumber() {
        return lineNumber;
    } //getLineNumber

    public boolean isEvenField() {
        if((videoFormat == UNKNOWN) || (colorFrame == UNKNOWN))
            return false;
        // The field is judged by the parity of the stored, already reduced, color frame.
        return ((colorFrame%2) == 0);
    } //isEvenField

    public boolean isDigitalVideo() {
        if(videoType == UNKNOWN)
            return false;
        return (videoType == DIGITAL_VIDEO);
    } //isDigitalVideo

    public boolean isAnalogVideo() {
        if(videoType == UNKNOWN)
            return false;
        return (videoType == ANALOG_VIDEO);
    } //isAnalogVideo

    public int getTransmittedLines()
    {
        return tlpm;
    } //getTransmittedLines

    public int getSamplesPerLine()
    {
        return spl;
    } //getSamplesPerLine

    public String getFormatDescription() {
        if((videoFormat == UNKNOWN) || (videoFormat < 0) || (videoFormat >= FORMAT_NAME.length))
            return "UNKNOWN FORMAT";
        if(videoType == DIGITAL_VIDEO)
            return FORMAT_NAME[videoFormat];
        // Analog formats append their line count, so PAL gives "PAL/625", while digital formats
        // give only the name, such as "SDI 525".
        return FORMAT_NAME[videoFormat]+"/"+FORMAT_LINES[videoFormat];
    } //getFormatDescription

    public String getLineDescription() {
        if((videoFormat == UNKNOWN) || (lineNumber == UNKNOWN))
            return "UNKNOWN";

        if(videoType == ANALOG_VIDEO) {
            String fld;
            if(colorFrame == UNKNOWN)
                fld = "UNKNOWN";
            else if((colorFrame%2) == 0)
                fld = "EVEN";
            else
                fld = "ODD";
            return String.valueOf(lineNumber)+"/"+fld;
        } else
            return String.valueOf(lineNumber);
    } //getLineDescription

    public Object clone()
    {
        // All six fields are copied directly rather than through the setters, so UNKNOWN values
        // are copied without the checks that would throw on them.
        SourceInfo newObj = new SourceInfo();
        newObj.videoFormat = this.videoFormat;
        newObj.colorFrame = this.colorFrame;
        newObj.lineNumber = this.lineNumber;
        newObj.videoType  = this.videoType;
        newObj.tlpm = this.tlpm;
        newObj.spl = this.spl;
        return newObj;
    } //clone


    static public  int getSamplesPerLine(int videoFormat)
    {
        if((videoFormat < 0) || (videoFormat >= FORMAT_SPL.length))
            throw new IllegalArgumentException("Illegal value for videoFormat ("+videoFormat+")");
        return FORMAT_SPL[videoFormat];
    } //getSamplesPerLine

    /**
     * Returns the same table value that getTransmittedLines gives for an instance set to this
     * format.
     */
    static public int getLinesPerMeasurement(int videoFormat)
    {
        if((videoFormat < 0) || (videoFormat >= FORMAT_SPL.length))
            throw new IllegalArgumentException("Illegal value for videoFormat ("+videoFormat+")");
        return FORMAT_TRANSMITTED_LINES[videoFormat];
    } //getLinesPerMeasurement


} //SourceInfo
