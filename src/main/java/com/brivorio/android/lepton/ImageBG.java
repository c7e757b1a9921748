/*
 * Draws a full-screen background image behind the 3D model through one shared instance kept in
 * Lepton.imageBG, which the static setters create on first use once Lepton.MODEL exists. Setting
 * an image fetches its texture from the model's texture table, or loads it there. It turns
 * reflections off while a background is shown and can start a timed crossfade to a second texture.
 * The UV setter sets or animates a sub-rectangle of the image. Each frame, renderImageBG advances
 * both animations from Lepton.getTime(), draws two triangles with the background shader, and then
 * restores the depth, culling and shader state the main renderer expects.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

public class ImageBG 
{
   private static String TAG = "Lepton";
   /**
    * Reflection setting as it was before the first background image turned reflections off.
    * reflectionEnabledSet tells whether a value is saved, so only the first image captures it, and
    * hide() or an "undefined" image can put it back.
    */
   private static boolean reflectionEnabled;
   private static boolean reflectionEnabledSet = false;
   
   private LeptonTexture primaryTexture = null;
   private LeptonTexture secondaryTexture = null;
   private double startAnimationTime = 0;         // 0: no animation (getTime() when started)
   private float primaryAlpha = 1;
   private double animationDuration = 0;          // duration of image animation (0 means no animation)
   private boolean animationInProgress = false;   // true if animation of one of two textures, or uv interpolation in progress
   
   /**
    * GL buffer name for the quad; -1 means the buffer has not been created yet, which
    * renderImageBG checks so it uploads the data only once.
    */
   private int[] vboID = { -1 };
   /**
    * True while an image is set; an "undefined" name clears it, and renderImageBG then draws
    * nothing.
    */
   private boolean loaded = false;
   /**
    * True when a UV rectangle was given; it switches rendering from aspect-ratio scaling to the u,
    * v, w, h transform.
    */
   private boolean hasUV = false;

   /**
    * Current UV rectangle used for drawing; the start and desired sets are the endpoints between
    * which renderImageBG interpolates.
    */
   private float u = 0;
   private float v = 0;
   private float w = 1;
   private float h = 1;
   private float startU = 0;
   private float startV = 0;
   private float startW = 1;
   private float startH = 1;
   private float desiredU = 0;
   private float desiredV = 0;
   private float desiredW = 1;
   private float desiredH = 1;
   private double startAnimationUVTime = 0;       // 0: no animation (getTime() when started)
   private double animationUVDuration = 0;        // duration of uv animation (0 means no animation)
   /**
    * Texture-coordinate matrix passed to the shader. It is reset to identity when a new image or
    * an "undefined" UV is set, and rebuilt each frame from u, v, w, h while hasUV is true.
    */
   private float uvTransform[] = new float[16];
   // 6 vertices (x, y, z) followed by 6 texture coordinates (u, v)
   private float fullScreenQuad[] = { -1, -1, 1, -1, 1, 1,
         1, 1, 1, 1, -1, -1,
         1, 1, 1, 1, -1, 1,
         0, 1, 0, 0, 1, 0,
         0, 1, 1, 0, 1, 1 };

   public ImageBG()
   {
      Log.w( TAG, "ImageBG created" );
   }
   
   /**
    * Sets the background image by name; time is a decimal string or "undefined". Before a model is
    * loaded it only logs an error.
    */
   public static void setImageBG( String imagename, String time )
   {
      if ( Lepton.MODEL == null )
      {
         Log.e( TAG, "Call lepton.setImageBG() only after 3D model is loaded" );
      }
      else
      {
         if ( Lepton.imageBG == null )
         {
            Lepton.imageBG = new ImageBG();
         }
         Lepton.imageBG.setImageBGprim( imagename, time );
         Log.w( TAG, "setImageBG " + imagename + " time=" + time);
      }
   }
   
   /**
    * params[1] to params[4] are u, v, w, h and params[5] is the animation time, each as a string;
    * params[0] is not read.
    */
   public static void setImageBGUV( String[] params )
   {
      if ( Lepton.MODEL == null )
      {
         Log.e( TAG, "Call lepton.setImageBG() only after 3D model is loaded" );
      }
      else
      {
         if ( Lepton.imageBG == null )
         {
            Lepton.imageBG = new ImageBG();
         }
         Lepton.imageBG.setImageBGUVprim( params );
      }
   }

   private void setImageBGprim( String imagename, String timeString )
   {
      Log.w( TAG, "ImageBG.setImageBG called" );

      // The name "undefined" removes the background: reflections go back to their saved setting
      // and rendering stops, but the texture fields keep their references.
      if ( imagename.equals( "undefined" ) )
      {
         Lepton.REFLECTION_ENABLED = reflectionEnabled;
         loaded = false;
      }
      else
      {
         loaded = true;

         // Save the reflection setting only once, so a second image does not save the value the
         // first one already turned off.
         if ( !reflectionEnabledSet )
         {
            ImageBG.reflectionEnabled = Lepton.REFLECTION_ENABLED;
            reflectionEnabledSet = true;
         }
         
         Lepton.REFLECTION_ENABLED = false;

         if ( Lepton.MODEL == null )
         {  
            Log.e( TAG, "Call lepton.setImageBG() only after 3D model is loaded" );
         }
         else
         {
            float time = 0;
            
            if ( !timeString.equals( "undefined" ) ) time = Float.parseFloat( timeString );
            
            // A duration set here stays until a crossfade completes, so a later call with an
            // "undefined" time still crossfades while the duration is above zero.
            if ( time > 0 ) animationDuration = time;

            // Textures are cached in the model's table by name, so setting the same image again
            // reuses the loaded texture.
            LeptonTexture t = Lepton.MODEL.textures.get( imagename );

            if ( t == null )
            {
               // load image on demand
               t = new LeptonTexture( imagename );
               Lepton.MODEL.textures.put( imagename, t );
               Log.d( TAG, "Load BG image texture " + imagename );
               
               t.load();         // load it straight away so it's available for first rendering
               
               t.decode();
            }

            Log.w( TAG, "LeptonTexture found for " + imagename );
            // With no current image or no duration, the new texture replaces the primary at once;
            // otherwise it becomes the secondary and a crossfade starts now. Example: image a with
            // time "undefined" and then b with "2" leaves a as primary, and b fades in over 2
            // units of Lepton.getTime().
            if (this.primaryTexture == null || animationDuration <= 0) {
               this.primaryTexture = t;
            }
            else {
               this.secondaryTexture = t;
               startAnimationTime = Lepton.getTime();
               Log.w(TAG, "this.secondaryTexture=" + this.secondaryTexture);
            }

            MatrUtil.loadIdentity( uvTransform );
            Log.w(TAG, "this.primaryTexture=" + this.primaryTexture);
         }
      }
   }
   
   private void setImageBGUVprim( String[] params )
   {
      // An "undefined" u clears the rectangle and stops any UV animation; the other params are not
      // read.
      if ( params[1].equals( "undefined" ) )
      {
         hasUV = false;
         MatrUtil.loadIdentity( uvTransform );
         animationUVDuration = 0;
         startAnimationUVTime = 0;
         Log.w(TAG, "this.hasUV=" + hasUV);
      }
      else
      {
         float time = 0;
            
         if ( !params[5].equals( "undefined" ) ) time = Float.parseFloat( params[5] );
         
         float u = Float.parseFloat(params[1]);
         float v = Float.parseFloat(params[2]);
         float w = Float.parseFloat(params[3]);
         float h = Float.parseFloat(params[4]);

         Log.w( TAG, "setImageBGUV " + u + " " + v + " " + w + " " + h + " time=" + time );
         
         // Without a positive time the rectangle jumps to the new values; otherwise the current
         // values become the start and the new ones the target.
         if ( params[5].equals( "undefined" ) || time <= 0 )
         {
            this.u = u;
            this.v = v;
            this.w = w;
            this.h = h;
         }
         else
         {  
            animationUVDuration = time;
            startAnimationUVTime = Lepton.getTime();
            
            startU = this.u;
            startV = this.v;
            startW = this.w;
            startH = this.h;
            
            desiredU = u;
            desiredV = v;
            desiredW = w;
            desiredH = h;
         }
         hasUV = true;
      }
   }
   
   /**
    * Returns true only when an image is set and was drawn this frame. It issues GLES20 calls, so
    * it needs a current GL context.
    */
   public boolean renderImageBG()
   {
      boolean rendered = false;

      if ( primaryTexture != null && loaded )
      {
         this.animationInProgress = false;

         // Crossfade weight sent to the shader; it stays 0 when no crossfade runs.
         double alpha = 0;

         // do animation of two images
         if ( startAnimationTime > 0 && animationDuration > 0 )
         {
            double t = Lepton.getTime();
            // Fraction of the crossfade done: with a duration of 2 and 0.5 elapsed, alpha is 0.25.
            alpha = (t - startAnimationTime) / animationDuration;

            // Once the fade completes, the secondary becomes the primary and alpha drops to 0, so
            // this frame and later ones send no fade weight.
            if ( alpha >= 1 )
            {
               startAnimationTime = 0;
               animationDuration = 0;
               primaryTexture = secondaryTexture;
               alpha = 0;
            }
            else
            {
               this.animationInProgress = true;
            }
         }

         // do animation of interpolation of uv coordinates
         if ( ( this.hasUV == true ) && ( startAnimationUVTime > 0 ) && ( animationUVDuration > 0 ) )
         {
            double t = Lepton.getTime();
            // Linear interpolation of the rectangle: with startU 0, desiredU 1, a duration of 4
            // and 1 elapsed, uv_alpha is 0.25 and u becomes 0.25.
            double uv_alpha = (t - startAnimationUVTime) / animationUVDuration;

            // Snap to the target at the end so the rectangle lands exactly on the requested
            // values.
            if ( uv_alpha >= 1 )
            {
               startAnimationUVTime = 0;
               animationUVDuration = 0;

               this.u = this.desiredU;
               this.v = this.desiredV;
               this.w = this.desiredW;
               this.h = this.desiredH;
            }
            else
            {
               this.animationInProgress = true;
               this.u = (float)( this.startU * (1-uv_alpha) + this.desiredU * uv_alpha );
               this.v = (float)( this.startV * (1-uv_alpha) + this.desiredV * uv_alpha );
               this.w = (float)( this.startW * (1-uv_alpha) + this.desiredW * uv_alpha );
               this.h = (float)( this.startH * (1-uv_alpha) + this.desiredH * uv_alpha );
            }
         }

         // select shader
         Shaders.useProgram( Shaders.IMAGEBG_SHADER );

         // The quad data never changes, so it is uploaded once with GL_STATIC_DRAW.
         if ( vboID[0] == -1 )
         {
            // first time loaded, init
            GLES20.glGenBuffers( 1, vboID, 0 );
            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vboID[0] );
            // Size in bytes: 30 floats of 4 bytes each (Float.SIZE is in bits), 120 bytes.
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, fullScreenQuad.length * (Float.SIZE/8), FloatBuffer.wrap( fullScreenQuad ),
                  GLES20.GL_STATIC_DRAW );
         }

         if ( LeptonRenderer.CHECK_GL_ERROR ) LeptonRenderer.checkGLError( "ImageBG -2" );

         // Blending, depth writes and depth testing are turned off, so the quad draws over
         // whatever is there and leaves no depth values behind for the model drawn afterwards.
         GLES20.glDisable( GLES20.GL_BLEND );

         GLES20.glColorMask( true, true, true, true );
         GLES20.glDepthMask( false );
         GLES20.glDisable( GLES20.GL_DEPTH_TEST );

         LeptonMaterial.enableCullFace(false);

         GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vboID[0] );

         // define index to vbo
         GLES20.glVertexAttribPointer( 0, 3, GLES20.GL_FLOAT, false, 3 * ( Float.SIZE/8 ), 0 );
         GLES20.glEnableVertexAttribArray( 0 );

         // Texture coordinates start after the 18 position floats, at byte offset 72; positions
         // and coordinates are two tightly packed blocks, not interleaved.
         GLES20.glVertexAttribPointer( 1, 2, GLES20.GL_FLOAT, false, 2 * ( Float.SIZE/8 ), 18 * (Float.SIZE/8) );
         GLES20.glEnableVertexAttribArray( 1 );

         GLES20.glDisableVertexAttribArray( 2 ); // no vertex color parameter

         // set texture info
         Uniforms.setUniform1i( Uniforms.primaryTex, 11 );
         // The samplers use texture units 11 and 12, matching the glActiveTexture calls below.
         Uniforms.setUniform1i( Uniforms.secondaryTex, 12 );
         Uniforms.setUniform1f( Uniforms.alpha, ( float ) alpha );

         GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + 11 );
         GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, this.primaryTexture.getTexID() );
         GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
         GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
         GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT );
         GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT );

         GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + 12 );
         // With no secondary texture, unit 12 gets the primary, so both samplers always have a
         // texture bound.
         if ( this.secondaryTexture != null)
         {
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, this.secondaryTexture.getTexID() );
         }
         else
         {
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, this.primaryTexture.getTexID() );
         }
         GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
         GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
         GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT );
         GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT );

         if ( this.hasUV == true )
         {
            // this.u, this.v, this.w and this.h set with setImageBGUV or time animated with animationUVDuration and startAnimationUVTime
            
            MatrUtil.loadIdentity( LeptonRenderer.TEMP_MATRIX );
            Uniforms.setUniformMatrix4x4( Uniforms.modelViewProjectionMatrix, LeptonRenderer.TEMP_MATRIX );

            // The quad is drawn with an identity matrix, and the UV matrix is rebuilt each frame
            // from the scale w, h and the offset u, v.
            MatrUtil.loadScale( this.uvTransform, this.w, this.h, 1.0f );
            MatrUtil.translateApply( this.uvTransform, this.u, this.v, 0 );
            Uniforms.setUniformMatrix4x4( Uniforms.uvTransform, this.uvTransform );
         }
         else
         {
            // scale according to the aspect ratio of the framebuffer
            float aspect = (float) LeptonRenderer.framebufferWidth / LeptonRenderer.framebufferHeight;
            if ( aspect >= 1.0 )
            {
               MatrUtil.loadScale( LeptonRenderer.TEMP_MATRIX, 1, aspect, 1 );
            }
            else
            {
               MatrUtil.loadScale( LeptonRenderer.TEMP_MATRIX, 1 / aspect, 1, 1 );
            }
            Uniforms.setUniformMatrix4x4( Uniforms.modelViewProjectionMatrix, LeptonRenderer.TEMP_MATRIX );
            Uniforms.setUniformMatrix4x4( Uniforms.uvTransform, this.uvTransform );
         }

         GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6 );

         if ( LeptonRenderer.CHECK_GL_ERROR ) LeptonRenderer.checkGLError( "ImageBG 4" );

         // restore state
         LeptonMaterial.enableCullFace(true);
         GLES20.glEnable( GLES20.GL_DEPTH_TEST );
         GLES20.glDepthMask( true );
         Shaders.useProgram( Shaders.MAIN_SHADER );
         LeptonRenderer.setGlobalBufferObject(0, true);

         rendered = true;
      }

      return rendered;
   }

   /**
    * Puts back the saved reflection setting and forgets it, so the next image saves the setting
    * again; it does not clear the image itself.
    */
   public static void hide()
   {
      if ( reflectionEnabledSet )
      {
         Lepton.REFLECTION_ENABLED = reflectionEnabled;
         reflectionEnabledSet = false;
      }
   }
}
