package com.briberia.streaming.tools.media.renderer.video;

import com.sun.media.renderer.video.BasicVideoRenderer;
import com.sun.opengl.impl.Java2D;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLJPanel;
import javax.swing.JFrame;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a JMF video renderer that uploads YUV 4:2:0 planes into three luminance textures and
 * converts them to RGB in a GLSL fragment shader on a GLJPanel.
 */
public class OGLVideoRenderer extends BasicVideoRenderer implements GLEventListener {
   /** The logger. */
   private static final Log log = LogFactory.getLog(OGLVideoRenderer.class);

   /** Set GL pipeline capabilities. */
   private static GLCapabilities caps = new GLCapabilities();

   /** The default plugin name. */
   private static final String MyName = "OGL Renderer";

   /** Captured data. */
   private byte[] lastBuffer = null;

   /** The last known width. */
   private int width;

   /** The last known height. */
   private int height;

   /** The texture containers. */
   private int textures[] = new int[3];

   /** PBO Ids. */
   private int[] pboIds = new int[3];

   /** Flag indicating textures must recalculated. */
   private boolean texturesDirty = true;

   /** The current shader in used. */
   private int shader;

   /** Input stream height. */
   private int inputStreamHeight;

   /** Set of width adjustments for Y texture drawing. */
   private float yTextureWidthRatio;

   /** Set of width adjustments for U and V texture drawing. */
   private float uvTextureWidthRatio;

   /** The possible shader values for hdFormat or useDynamicRange variables. */
   private static final int SHADER_FALSE = 0;
   private static final int SHADER_TRUE = 1;

   /** Location of Y Texture (Y) within the GLSL program. */
   private int yTexLocation;

   /** Location of Cr Texture (U) within the GLSL program. */
   private int uTexLocation;

   /** Location of Cb Texture (V) within the GLSL program. */
   private int vTexLocation;

   /** Location of Y Texture height within the GLSL program. */
   private int yTexHeightLocation;

   /** Location of hdFormat within the GLSL program. */
   private int hdFormatLocation;

   /** Location of useDynamicRange within the GLSL program. */
   private int usedynamicRangeLocation;

   /** If true, use PBO (Pixel Buffer Objects ).<br/>
    * PBOs are used to push data to texture instead of glTexImage2D().<br/>
    * On some GFX drivers glTexImage2D() might lock whole system, so use PBOs
    * instead. */
   private static final boolean USE_PBOS = true;

   static {
      // Set OpenGL pipeline caps.
      caps.setAlphaBits(8);
   }

   /**
    * Instantiates a new oGL video renderer.
    */
   public OGLVideoRenderer() {
      this(MyName);
   }

   /**
    * Instantiates a new oGL video renderer.
    * 
    * @param name
    *           the name
    */
   public OGLVideoRenderer(String name) {
      super(name);
      // Construction fails unless the Java2D OpenGL pipeline is active.
      if (!Java2D.isOGLPipelineActive()) {
         throw new IllegalStateException("OpenGL pipeline not enabled, we cannot use the OGLVideoRenderer.");
      }

      // This accepts only planar YUV 4:2:0 in byte arrays, of any size, with the Y plane at offset
      // 0.
      VideoFormat supportedFormat = new YUVFormat(null, // size - null means any
            // size
            YUVFormat.NOT_SPECIFIED, // maxDataLength - not known
            Format.byteArray, // dataType - Format.byteArray
            Format.NOT_SPECIFIED, // frameRate - PlugIn.NOT_SPECIFIED
            YUVFormat.YUV_420, YUVFormat.NOT_SPECIFIED, YUVFormat.NOT_SPECIFIED, 0, // yOffset
            YUVFormat.NOT_SPECIFIED, // UOffset
            YUVFormat.NOT_SPECIFIED // vOffset
      );

      supportedFormats = new VideoFormat[1];
      supportedFormats[0] = supportedFormat;
   }

   public boolean isLightWeight() {
      return true;
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.media.renderer.VideoRenderer#open()
    */
   @Override
   public void open() throws ResourceUnavailableException {}

   /*
    * (non-Javadoc)
    * 
    * @see javax.media.renderer.VideoRenderer#reset()
    */
   @Override
   public synchronized void reset() {
      // This only raises a flag. Textures are rebuilt in display, where the GL context is current.
      texturesDirty = true;
   }

   @Override
   public Format setInputFormat(Format format) {
      // Textures are flagged for rebuild only when the superclass accepts the format.
      if (super.setInputFormat(format) != null) {
         reset();
         return format;
      }
      return null;
   }

   @Override
   protected synchronized int doProcess(Buffer buffer) {
      // Without a component, frames are dropped but still reported as processed.
      if (component == null) {
         return BUFFER_PROCESSED_OK;
      }

      // A change of format is checked against the supported list. It is then adopted, which marks
      // the textures dirty.
      if (!buffer.getFormat().equals(inputFormat)) {
         // Sanity check to verify that the data being sent is
         // of an expected format.
         Format in = buffer.getFormat();
         if (this.matches(in, supportedFormats) == null) {
            return BUFFER_PROCESSED_FAILED;
         }

         setInputFormat(in);
      }
      // The frame's array is kept as is, not copied here. repaint leads to display on the GL
      // thread.
      lastBuffer = (byte[]) buffer.getData();
      component.repaint();
      return BUFFER_PROCESSED_OK;
   }

   /**
    * Returns the OpenGL component associated with this renderer.
    * 
    * @return the lightweight OpenGL component.
    */
   @Override
   public Component getComponent() {
      if (component == null) {
         component = new LightOpenGL();
         component.setBackground(getPreferredBackground());
         // A single listener is created and reused.
         if (compListener == null) {
            compListener = new CompListener();
         }
         component.addComponentListener(compListener);
      }
      return component;
   }

   /**
    * The Class LightOpenGL.
    */
   public class LightOpenGL extends GLJPanel {
      public LightOpenGL() {
         super(caps);
         addGLEventListener(OGLVideoRenderer.this);
      }

      /**
       * Override default to avoid clearing the offscreen image.
       * 
       * @param g
       *           the graphics.
       */
      @Override
      public synchronized void update(Graphics g) {}

      @Override
      public Dimension getMinimumSize() {
         return new Dimension(0, 0);
      }

      @Override
      public Dimension getPreferredSize() {
         // The panel follows its parent's size so the video fills it.
         Container parent = getParent();
         if (parent != null) {
            return parent.getSize();
         } else {
            return myPreferredSize();
         }
      }

      @Override
      public synchronized void addNotify() {
         super.addNotify();
         setAvailable(true);
      }

      @Override
      public synchronized void removeNotify() {
         setAvailable(false);
         super.removeNotify();
      }
   }

   /** Shader source. */
   private static final String shaderProgramCode = "uniform sampler2D Ytex;\n" + "uniform sampler2D Utex,Vtex;\n"
         + "uniform int YTexHeight;\n" + "uniform bool hdFormat;\n" + "uniform bool useDynamicRange;\n"
         + "const mat4 sdVideoMat=mat4(1.0    ,  1.0  , 1.0   , 0.0, \n"
         + "                           0.0    , -0.336, 1.732 , 0.0, \n"
         + "                           1.371  , -0.698, 0.0   , 0.0, \n"
         + "                           -0.6855, 0.517 , -0.866, 1);  \n"
         + "const mat4 hdVideoMat=mat4(1.0   ,  1.0  , 1.0   , 0.0, \n"
         + "                           0.0   , -0.183, 1.816 , 0.0, \n"
         + "                           1.540 , -0.459, 0.0   , 0.0, \n"
         + "                           -0.77 , 0.321 , -0.908, 1);  \n"
         + "const mat4 sdGraphMat=mat4(1.164  ,  1.164, 1.164 , 0.0, \n"
         + "                           0.0    , -0.391, 2.018 , 0.0, \n"
         + "                           1.596  , -0.813, 0.0   , 0.0, \n"
         + "                           -0.87075, 0.52925 , -1.08175, 1);  \n"
         + "const mat4 hdGraphMat=mat4(1.164  ,  1.164, 1.164 , 0.0, \n"
         + "                           0.0    , -0.213, 2.115 , 0.0, \n"
         + "                           1.793  , -0.534, 0.0   , 0.0, \n"
         + "                           -0.96925, 0.30075 , -1.13025, 1);  \n" + "void main(void) {\n"
         + "  float nx,ny,uvx,uvy,yOffset,uvOffset;\n" + "  int yTexLine;\n" + "  vec4 yuva = vec4(1.0);\n"
         + "  nx=gl_TexCoord[0].s;\n" + "  ny=gl_TexCoord[0].t;\n" + "  uvx=gl_TexCoord[1].s;\n"
         + "  uvy=gl_TexCoord[1].t;\n" + "  yTexLine=int(ny*float(YTexHeight));\n" + "  if (mod(float(yTexLine), 2.0) == 0.0) {\n"
         + "    yOffset=0.0;\n" + "  } else {\n" + "    yOffset=0.5;\n" + "  }\n"
         + "  if (mod(floor(float(yTexLine) / 2.0), 2.0) == 0.0) {\n" + "    uvOffset=0.0;\n" + "  } else {\n"
         + "    uvOffset=0.5;\n" + "  }\n" + "  yuva.r=texture2D(Ytex,vec2(nx+yOffset,ny)).r;\n"
         + "  yuva.g=texture2D(Utex,vec2(uvx+uvOffset,uvy)).r;\n"
         + "  yuva.b=texture2D(Vtex,vec2(uvx+uvOffset,uvy)).r;\n" + "  if (useDynamicRange == true) {\n"
         + "    if (hdFormat == false) {\n" + "      gl_FragColor=sdGraphMat * yuva;\n" + "    } else {\n"
         + "      gl_FragColor=hdGraphMat * yuva;\n" + "    }\n" + "  } else {\n" + "    if (hdFormat == false) {\n"
         + "      gl_FragColor=sdVideoMat * yuva;\n" + "    } else {\n" + "      gl_FragColor=hdVideoMat * yuva;\n"
         + "    }\n" + "  }\n" + "}\n";

   public void init(GLAutoDrawable gLDrawable) {
      GL gl = gLDrawable.getGL();
      gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
      gl.glDisable(GL.GL_DEPTH_TEST);
      gl.glShadeModel(GL.GL_SMOOTH); // Enable Smooth Shading
      gl.glMatrixMode(GL.GL_MODELVIEW);
      gl.glLoadIdentity();

      // Get the number of multitextures supported.
      int[] answer = new int[1];
      gl.glGetIntegerv(GL.GL_MAX_TEXTURE_UNITS, answer, 0);
      // Too few texture units is only logged. Rendering is still attempted.
      if (answer[0] < 3) {
         log.error("Current OpenGL implementation does not support at least 3 multi-textures (" + answer[0]
               + "). YUV -> RGB convertion could not take place.");
      }

      // Create shader program.
      if (shader != 0) {
         // init runs again when the context is re-created, so the old program is deleted first.
         gl.glDeleteProgram(shader);
      }
      shader = gl.glCreateProgram();

      // Create the fragment shader.
      int id = gl.glCreateShader(GL.GL_FRAGMENT_SHADER);

      // Attach shader source to it.
      gl.glShaderSource(id, 1, new String[] { shaderProgramCode }, null);
      // Compile it
      gl.glCompileShader(id);
      // Check compilation status.
      int[] compilationStatus = new int[1];
      gl.glGetShaderiv(id, GL.GL_COMPILE_STATUS, compilationStatus, 0);

      if (compilationStatus[0] != GL.GL_TRUE) {
         // Retrieve log size.
         int[] currentLogSize = new int[1];
         gl.glGetShaderiv(id, GL.GL_INFO_LOG_LENGTH, currentLogSize, 0);
         // Create buffer to hold log data
         byte[] compileLog = new byte[currentLogSize[0]];
         // And retrieve the log.
         gl.glGetShaderInfoLog(id, currentLogSize[0], currentLogSize, 0, compileLog, 0);
         // chop drops the trailing terminator included in the log length. A failed compile is only
         // logged, and setup goes on.
         log.warn("Shader compiled with errors: " + StringUtils.chop(new String(compileLog)));
      }
      gl.glAttachShader(shader, id);
      // Link the shader.
      gl.glLinkProgram(shader);

      // Check link status.
      int[] linkStatus = new int[1];
      gl.glGetProgramiv(shader, GL.GL_LINK_STATUS, linkStatus, 0);
      if (linkStatus[0] != GL.GL_TRUE) {
         // Retrieve link log size.
         int[] currentLogSize = new int[1];
         gl.glGetProgramiv(shader, GL.GL_INFO_LOG_LENGTH, currentLogSize, 0);
         // Create buffer to hold log data
         byte[] linkLog = new byte[currentLogSize[0]];
         // And retrieve the log.
         gl.glGetProgramInfoLog(shader, currentLogSize[0], currentLogSize, 0, linkLog, 0);
         // A failed link is only logged. Uniform locations then come back as -1, and glUniform
         // calls on -1 are ignored.
         log.warn("Shader linked with errors: " + StringUtils.chop(new String(linkLog)));
      }

      // Retrieve texture location.
      yTexLocation = gl.glGetUniformLocation(shader, "Ytex");
      uTexLocation = gl.glGetUniformLocation(shader, "Utex");
      vTexLocation = gl.glGetUniformLocation(shader, "Vtex");
      yTexHeightLocation = gl.glGetUniformLocation(shader, "YTexHeight");
      usedynamicRangeLocation = gl.glGetUniformLocation(shader, "useDynamicRange");
      hdFormatLocation = gl.glGetUniformLocation(shader, "hdFormat");
      // A new GL context invalidates the old texture ids, so they are re-created in the new
      // context.
      this.texturesDirty = true;
      allocateTextures(gl);

      // Generate 3 Pixel Buffer objects.
      gl.glGenBuffers(3, pboIds, 0);
   }

   public void display(GLAutoDrawable gLDrawable) {
      GL gl = gLDrawable.getGL();
      // Textures must be sized for the current format before the upload writes into them.
      allocateTextures(gl);
      mapNativeTextures(gl);

      // Enable shader.
      gl.glUseProgram(shader);
      // Set up YUV stream textures.
      gl.glActiveTexture(GL.GL_TEXTURE0); // Y
      gl.glBindTexture(GL.GL_TEXTURE_2D, textures[0]);
      // Each sampler uniform takes the unit number its texture is bound to: Y on 0, U on 1, V on
      // 2.
      gl.glUniform1i(yTexLocation, 0);
      gl.glActiveTexture(GL.GL_TEXTURE1); // U
      gl.glBindTexture(GL.GL_TEXTURE_2D, textures[1]);
      gl.glUniform1i(uTexLocation, 1);
      gl.glActiveTexture(GL.GL_TEXTURE2); // V
      gl.glBindTexture(GL.GL_TEXTURE_2D, textures[2]);
      gl.glUniform1i(vTexLocation, 2);
      // Y Texture height parameter.
      gl.glUniform1i(yTexHeightLocation, inputStreamHeight);
      // Dynamic range parameter.
      gl.glUniform1i(usedynamicRangeLocation, SHADER_TRUE);
      // HD/SD profile parameter.
      gl.glUniform1i(hdFormatLocation, SHADER_FALSE);

      gl.glBegin(GL.GL_QUADS);
      gl.glMultiTexCoord2f(GL.GL_TEXTURE0, 0, 0); // Same vertex for Y, U and V
      // texture.
      gl.glMultiTexCoord2f(GL.GL_TEXTURE1, 0, 0);
      gl.glVertex2f(0, 0);
      gl.glMultiTexCoord2f(GL.GL_TEXTURE0, yTextureWidthRatio, 0); // Same
      // vertex
      // for Y,
      // U and V
      // texture.
      gl.glMultiTexCoord2f(GL.GL_TEXTURE1, uvTextureWidthRatio, 0);
      gl.glVertex2f(width, 0);
      gl.glMultiTexCoord2f(GL.GL_TEXTURE0, yTextureWidthRatio, 1); // Same
      // vertex
      // for Y,
      // U and V
      // texture.
      gl.glMultiTexCoord2f(GL.GL_TEXTURE1, uvTextureWidthRatio, 1);
      gl.glVertex2f(width, height);
      gl.glMultiTexCoord2f(GL.GL_TEXTURE0, 0, 1); // Same vertex for Y, U and V
      // texture.
      gl.glMultiTexCoord2f(GL.GL_TEXTURE1, 0, 1);
      gl.glVertex2f(0, height);
      gl.glEnd();
      // Disable shader.
      gl.glUseProgram(0);
      gl.glFlush();
   }

   public void displayChanged(GLAutoDrawable gLDrawable, boolean modeChanged, boolean deviceChanged) {}

   public void reshape(GLAutoDrawable gLDrawable, int x, int y, int w, int h) {
      // Get GL context.
      GL gl = gLDrawable.getGL();
      // The projection is rebuilt on every call, since a new context starts without it.
      if (width != w || height != h) {
         width = w;
         height = h;
         log.info("OGLStreamDisplay has been reshaped to (" + w + ", " + h + ").");
      }
      gl.glMatrixMode(GL.GL_PROJECTION);
      gl.glLoadIdentity();
      // Top and bottom are swapped so the origin is top-left. Texture row t = 0 then lands on
      // the first image row at the top of the panel.
      gl.glOrtho(0.0, w, h, 0.0, 0.0, 1.0);
      gl.glMatrixMode(GL.GL_MODELVIEW);
   }

   /**
    * Allocate textures if they need to be.
    * 
    * @param gl
    *           the gl
    */
   private synchronized void allocateTextures(GL gl) {
      if (texturesDirty) {
         // Get current stream size.
         Dimension inputStreamSize = inputFormat.getSize();
         YUVFormat format = (YUVFormat) inputFormat;
         this.inputStreamHeight = inputStreamSize.height;
         int yStride = format.getStrideY();
         int uvStride = format.getStrideUV();
         // The Y texture packs two image rows into each texture row, so only this share of a
         // texture row holds one image row. For example, width 1366 with stride 1376 gives 1366 /
         // 2752 ≈ 0.496; the shader adds 0.5 on odd rows to reach the second half.
         this.yTextureWidthRatio = (float) inputStreamSize.width / (yStride * 2);
         // The chroma width is halved with integer division before the cast. For example, width
         // 1366 with uvStride 688 gives 683 / 1376 ≈ 0.496.
         this.uvTextureWidthRatio = ((float) (inputStreamSize.width / 2)) / (uvStride * 2);
         // With a zero dimension no textures are made, yet the dirty flag is still cleared below.
         // Nothing is retried until the next reset.
         if ((inputStreamSize.width != 0) && (inputStreamSize.height != 0)) {
            log.info("Textures have been flag dirty. Recreate them to match stream size (" + inputStreamSize.width
                  + ", " + inputStreamSize.height + ")");
            // Delete old textures.
            if ((textures[0] != 0) && (textures[1] != 0) && (textures[2] != 0)) {
               gl.glDeleteTextures(3, textures, 0);
            }
            // Re-create YUV textures.
            gl.glGenTextures(3, textures, 0);
            /**
             * Y texture size is 2 times larger than input stream width, as we
             * are going to store 2 lines (one odd, one even) inside each
             * texture line.
             */
            initTexture(gl, textures[0], yStride * 2, inputStreamHeight / 2);
            /**
             * U texture size is 2 times larger than input stream width, as we
             * are going to store 2 lines (one odd, one even) inside each
             * texture line. Same goes for height.
             */
            initTexture(gl, textures[1], uvStride * 2, inputStreamHeight / 4);
            /**
             * V texture size is 2 times larger than input stream width, as we
             * are going to store 2 lines (one odd, one even) inside each
             * texture line. Same goes for height.
             */
            initTexture(gl, textures[2], uvStride * 2, inputStreamHeight / 4);

         }
         this.texturesDirty = false;
      }
   }

   /**
    * Inits the texture.
    * 
    * @param gl
    *           the gl
    * @param textureId
    *           the texture id
    * @param width
    *           the width
    * @param height
    *           the height
    */
   private void initTexture(GL gl, int textureId, int width, int height) {
      int textureSize = width * height;
      // Explicit bind with texture to configure
      gl.glBindTexture(GL.GL_TEXTURE_2D, textureId);
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP);
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP);
      ByteBuffer textureBuffer = ByteBuffer.allocateDirect(textureSize);
      gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_LUMINANCE, width, height, 0, GL.GL_LUMINANCE, GL.GL_UNSIGNED_BYTE,
            textureBuffer);
   }

   private boolean mapNativeTextures(GL gl) {
      byte[] bufferData = null;

      Dimension inputStreamSize = inputFormat.getSize();
      YUVFormat format = (YUVFormat) inputFormat;
      int yOffset = format.getOffsetY();
      int yStride = format.getStrideY();
      int yLength = yStride * inputStreamSize.height;
      int uOffset = format.getOffsetU();
      int vOffset = format.getOffsetV();
      int uvStride = format.getStrideUV();
      // This assumes the V plane follows U directly and that both planes have this length. The
      // same length is reused for V below.
      int uvLength = format.getOffsetV() - format.getOffsetU();
      int maxBufferSize = format.getMaxDataLength();
      // Grab last know buffer.
      synchronized (this) {
         bufferData = this.lastBuffer;
      }
      if (bufferData != null) {
         // Check whether buffer is valid or not.
         if (bufferData.length < maxBufferSize) {
            log.warn("Received a YUV buffer of invalid size (" + bufferData.length + " bytes in place of "
                  + maxBufferSize + " bytes). Ignore it.");
         } else {
            gl.glBindBuffer(GL.GL_PIXEL_UNPACK_BUFFER_ARB, pboIds[0]);
            // Copy data into PBO buffer
            gl.glBufferData(GL.GL_PIXEL_UNPACK_BUFFER_ARB, (yStride * inputStreamSize.height), null, GL.GL_STREAM_DRAW_ARB);
            ByteBuffer buff = gl.glMapBuffer(GL.GL_PIXEL_UNPACK_BUFFER_ARB, GL.GL_WRITE_ONLY);
            buff.put(bufferData, yOffset, yLength);
            // Unmap pixel buffer back
            gl.glUnmapBuffer(GL.GL_PIXEL_UNPACK_BUFFER_ARB);
            // Map Y texture
            gl.glBindTexture(GL.GL_TEXTURE_2D, textures[0]);
            // These are the same yStride * height bytes as the buffer, read as yStride * 2 wide
            // and height / 2 tall. With a pixel unpack buffer bound, the final 0L is an offset
            // into that buffer, not a client pointer.
            gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, yStride * 2, inputStreamSize.height / 2, GL.GL_LUMINANCE,
                  GL.GL_UNSIGNED_BYTE, 0L); // DMA
            gl.glBindBuffer(GL.GL_PIXEL_UNPACK_BUFFER_ARB, pboIds[1]);
            // Copy data into PBO buffer
            gl.glBufferData(GL.GL_PIXEL_UNPACK_BUFFER_ARB, uvLength, null,
                  GL.GL_STREAM_DRAW_ARB);
            buff = gl.glMapBuffer(GL.GL_PIXEL_UNPACK_BUFFER_ARB, GL.GL_WRITE_ONLY);
            buff.put(bufferData, uOffset, uvLength);
            // Unmap pixel buffer back
            gl.glUnmapBuffer(GL.GL_PIXEL_UNPACK_BUFFER_ARB);
            // Map U texture
            gl.glBindTexture(GL.GL_TEXTURE_2D, textures[1]);
            gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, uvStride * 2, inputStreamSize.height / 4, GL.GL_LUMINANCE,
                  GL.GL_UNSIGNED_BYTE, 0L); // DMA
            gl.glBindBuffer(GL.GL_PIXEL_UNPACK_BUFFER_ARB, pboIds[2]);
            // Copy data into PBO buffer
            gl.glBufferData(GL.GL_PIXEL_UNPACK_BUFFER_ARB, uvLength, null,
                  GL.GL_STREAM_DRAW_ARB);
            buff = gl.glMapBuffer(GL.GL_PIXEL_UNPACK_BUFFER_ARB, GL.GL_WRITE_ONLY);
            buff.put(bufferData, vOffset, uvLength);
            // Unmap pixel buffer back
            gl.glUnmapBuffer(GL.GL_PIXEL_UNPACK_BUFFER_ARB);
            // Map V texture
            gl.glBindTexture(GL.GL_TEXTURE_2D, textures[2]);
            gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, uvStride * 2, inputStreamSize.height / 4, GL.GL_LUMINANCE,
                  GL.GL_UNSIGNED_BYTE, 0L); // DMA.
            gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
            // The unpack buffer must be unbound here. Otherwise a later glTexImage2D in
            // initTexture would treat its data as an offset into the PBO.
            gl.glBindBuffer(GL.GL_PIXEL_UNPACK_BUFFER_ARB, 0);
         }
      }
      return true;
   }

   public static void main(String[] args) {
      JFrame frame = new JFrame("OGLVideoRendererTester");
      frame.setSize(1540, 960);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setVisible(true);
      final OGLVideoRenderer renderer = new OGLVideoRenderer();
      // args[0] is the frame file, args[1] the width and args[2] the height.
      int videoWidth = Integer.parseInt(args[1]);
      int videoHeight = Integer.parseInt(args[2]);
      int align = 16;
      int yModulo = videoWidth % align;
      // Strides are padded up to a multiple of 16. For example, width 1366 gives 1366 % 16 = 6, so
      // yStride is 1376.
      int yStride = videoWidth + (yModulo == 0 ? 0 : align - yModulo);
      // Chroma dimensions round up. For example, width 1366 gives uvWidth 683, so uvStride is 688.
      int uvWidth = (videoWidth + 1) / 2;
      int uvHeight = (videoHeight + 1) / 2;
      int uvModulo = uvWidth % align;
      int uvStride = uvWidth + (uvModulo == 0 ? 0 : align - uvModulo);
      // U starts right after the Y plane and V right after U. The total length is yStride * height
      // + 2 * uvStride * uvHeight.
      YUVFormat format = new YUVFormat(new Dimension(videoWidth, videoHeight), yStride * videoHeight + 2 * uvStride
            * uvHeight, Format.byteArray, 30f, 2, yStride, uvStride, 0, yStride * videoHeight, yStride * videoHeight
            + uvStride * uvHeight);
      renderer.setInputFormat(format);
      final Component comp = renderer.getComponent();
      comp.addComponentListener(new ComponentAdapter() {
         @Override
         public void componentResized(ComponentEvent e) {
            super.componentResized(e);
            System.out.println("Renderer has been resized to (" + comp.getWidth() + ", " + comp.getHeight() + ")");
         }
      });
      frame.add(comp);
      frame.validate();

      // This takes the same lock that mapNativeTextures holds while reading lastBuffer.
      synchronized (renderer) {
         try {
            renderer.lastBuffer = getBytesFromFile(new File(args[0]));
         } catch (IOException e) {
            log.error("main - ", e);
         }
      }
      // The same frame is repainted every five seconds until exit.
      while (true) {
         renderer.getComponent().repaint();
         // Put workspace to sleep.
         try {
            Thread.sleep(5000);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Gets the bytes from file.
    * 
    * @param file
    *           the file
    * @return the bytes from file
    */
   public static byte[] getBytesFromFile(File file) throws IOException {
      InputStream is = new FileInputStream(file);
      try {
         // Get the size of the file
         long length = file.length();

         // Create the byte array to hold the data
         byte[] bytes = new byte[(int) length];

         // Read in the bytes
         int offset = 0;
         int numRead = 0;
         // The loop stops when read returns -1 at end of stream.
         while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
         }

         // Ensure all the bytes have been read in
         if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
         }

         return bytes;
      } finally {
         // Close the input stream
         is.close();
      }
   }
}
