/*
 * Shows and updates two progress bars in the web UI by sending JavaScript strings to UI.execute.
 * One is a thin bar near the bottom of the page; the other is a small loading bar in the centre,
 * used only when Lepton.LOADING_PROGRESSBAR is set. Each script defines global functions and
 * variables, so show() and showLoading() must run before the matching set calls. When the app was
 * started from VR, set() sends the percentage to the VR dialog instead of the page.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class InstartProgressbar 
{
   private static String TAG = "Lepton";
   /**
    * Running percentage of the loading bar for setLoading(index, total); showLoading() resets it
    * to 0.
    */
   private static float currentPercent = 0;
   
   /**
    * show() replaces the XXX placeholder with the starting width. Creation first runs after 200 ms
    * and tries again every 1000 ms until an element with id 'body' exists. instartProgressbarSet
    * also reports to lepton.clientEvents that an update is in progress.
    */
   private static String showJS =
         "var instartProgress;\r\n"
         + "function instartProgressbar()\r\n"
         + "{\r\n"
         + "var instartProgressbarDiv = document.createElement('div');\r\n"
         + "instartProgressbarDiv.style.position = 'absolute';\r\n"
         + "instartProgressbarDiv.style.left = '25%';\r\n"
         + "instartProgressbarDiv.style.top = '99%';\r\n"
         + "instartProgressbarDiv.style.width = '50%';\r\n"
         + "instartProgressbarDiv.style.height = '1%';\r\n"
         + "instartProgressbarDiv.style.zIndex = '10000';\r\n"
         + "instartProgressbarDiv.style.opacity = '1.0';\r\n"
         + "instartProgressbarDiv.style.border = 'thin solid black';\r\n"
         + "instartProgressbarDiv.style.background = 'white';\r\n"
         + "instartProgressbarDiv.style.pointerEvents = 'none';\r\n"
         + "instartProgressbarDiv.style.visibility = 'visible';\r\n"
         + "instartProgressbarDiv.id = 'instartProgressbarDiv';\r\n"
         + "instartProgress = document.createElement('div');\r\n"
         + "instartProgress.style.position = 'absolute';\r\n"
         + "instartProgress.style.left = '0';\r\n"
         + "instartProgress.style.top = '0%';\r\n"
         + "instartProgress.style.width = 'XXX';\r\n"
         + "instartProgress.style.height = '100%';\r\n"
         + "instartProgress.style.opacity = '1.0';\r\n"
         + "instartProgress.style.background = '#404040';\r\n"
         + "instartProgress.style.pointerEvents = 'none';\r\n"
         + "instartProgress.style.visibility = 'visible';\r\n"
         + "instartProgress.id = 'instartProgress';\r\n"
         + "instartProgressbarDiv.appendChild(instartProgress);\r\n"
         + "if ( document.getElementById('body') )\r\n"
         + "document.getElementById('body').appendChild(instartProgressbarDiv);\r\n"
         + "else\r\n"
         + "setTimeout( instartProgressbar, 1000 );\r\n"
         + "}\r\n"
         + "function instartProgressbarSet(percent)\r\n"
         + "{\r\n"
         + "instartProgress.style.width = percent;\r\n"
         + "lepton.clientEvents.updateInProgress(true);\r\n"
         + "}\r\n"
         + "setTimeout( instartProgressbar, 200 );\r\n";
   
   /**
    * The bar is created after a 1000 ms delay, so loadingProgressbarSet first checks that it
    * exists. loadingProgressHidden stops the delayed creation when hideLoading ran first.
    */
   private static String showLoadingJS =
         "var loadingProgress;\r\n"
         + "var loadingProgressHidden = false;\r\n"
         + "var loadingProgressbarDiv = document.createElement('div');\r\n"
         + "function loadingProgressbar()\r\n"
         + "{\r\n"
         + "if ( loadingProgressHidden ) return;\r\n"
         + "loadingProgressbarDiv.style.position = 'absolute';\r\n"
         + "loadingProgressbarDiv.style.left = '45%';\r\n"
         + "loadingProgressbarDiv.style.top = '50%';\r\n"
         + "loadingProgressbarDiv.style.width = '10%';\r\n"
         + "loadingProgressbarDiv.style.height = '1%';\r\n"
         + "loadingProgressbarDiv.style.zIndex = '10000';\r\n"
         + "loadingProgressbarDiv.style.opacity = '1.0';\r\n"
         + "loadingProgressbarDiv.style.border = 'thin solid black';\r\n"
         + "loadingProgressbarDiv.style.background = 'white';\r\n"
         + "loadingProgressbarDiv.style.pointerEvents = 'none';\r\n"
         + "loadingProgressbarDiv.style.visibility = 'visible';\r\n"
         + "loadingProgressbarDiv.id = 'loadingProgressbarDiv';\r\n"
         + "loadingProgress = document.createElement('div');\r\n"
         + "loadingProgress.style.position = 'absolute';\r\n"
         + "loadingProgress.style.left = '0';\r\n"
         + "loadingProgress.style.top = '0%';\r\n"
         + "loadingProgress.style.width = '0%';\r\n"
         + "loadingProgress.style.height = '100%';\r\n"
         + "loadingProgress.style.zIndex = '10000';\r\n"
         + "loadingProgress.style.opacity = '1.0';\r\n"
         + "loadingProgress.style.background = '#404040';\r\n"
         + "loadingProgress.style.pointerEvents = 'none';\r\n"
         + "loadingProgress.style.visibility = 'visible';\r\n"
         + "loadingProgress.id = 'loadingProgress';\r\n"
         + "loadingProgressbarDiv.appendChild(loadingProgress);\r\n"
         + "document.getElementById('body').appendChild(loadingProgressbarDiv);\r\n"
         + "}\r\n"
         + "function loadingProgressbarSet(percent)\r\n"
         + "{\r\n"
         + "if ( typeof loadingProgress != 'undefined' ) loadingProgress.style.width = percent;\r\n"
         + "}\r\n"
         + "setTimeout( loadingProgressbar, 1000 );\r\n";

   public static void show()
   {
      // Casting to int drops the fraction: 37.9 gives the width '37%'.
      String currentJS = showJS.replace( "XXX", (int) ContentManagerQS.instartPercent + "%"  );
      UI.execute( currentJS );
   }

   public static void hide()
   {
      UI.execute( "document.getElementById('body').removeChild(instartProgressbarDiv);" );
   }

   public static void set( float percent )
   {
      if ( VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR )
      {
         LeptonVRDialog.setPercent( percent );
      }
      else
      {
         // The float is printed as it is, so 42.5 becomes '42.5%'.
         String command = "instartProgressbarSet('" + percent + "%')";
         UI.execute( command );
      }
   }

   public static void showLoading()
   {
      if ( Lepton.LOADING_PROGRESSBAR )
      {
         currentPercent = 0;
         UI.execute( showLoadingJS );
      }
   }
   
   public static void hideLoading()
   {
      if ( Lepton.LOADING_PROGRESSBAR )
      {
         // The hidden flag is set before removal, so a creation still waiting on its timeout
         // returns early; removal is skipped when the bar was never attached.
         String command = "loadingProgressHidden = true; loadingProgressbarDiv.style.visibility = 'hidden'; if ( loadingProgressbarDiv.parentNode ) loadingProgressbarDiv.parentNode.removeChild(loadingProgressbarDiv);";
         Log.d( TAG, command );
         UI.execute( command );
      }
   }
   
   public static void setLoading( float percent )
   {
      if ( Lepton.LOADING_PROGRESSBAR )
      {
         String command = "loadingProgressbarSet('" + percent + "%')";
         Log.d( TAG, command );
         UI.execute( command );
         // A value of 100 or more hides the bar right after setting it.
         if (percent >= 100.0) hideLoading();
      }
   }
   
   public static void setLoading( float index, float total )
   {
      if ( Lepton.LOADING_PROGRESSBAR )
      {
         // Share the remaining percentage evenly over the elements left, so the bar reaches 100 at
         // index == total. With total 4: index 1 adds 100/4 = 25, index 2 adds 75/3 = 25, index 3
         // adds 50/2 = 25, and index 4 adds 25/1 = 25, reaching 100.
         float elementPercent = ( 100 - currentPercent ) / ( total - ( index - 1 ) );
         currentPercent += elementPercent;
         String command = "loadingProgressbarSet('" + currentPercent + "%')";
         Log.d( TAG, command );
         UI.execute( command );
         if (currentPercent >= 100.0) hideLoading();
      }
   }
}
