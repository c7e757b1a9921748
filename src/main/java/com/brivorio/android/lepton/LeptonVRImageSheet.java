/*
 * Turns a registered LeptonVRImage into a grid sprite sheet and starts, pauses or repositions its
 * frame playback from string-array commands whose slot 1 is the image ID. setVRImageSheet must
 * come first, because playVRImageSheet rejects images whose isSheet is false and bounds frame
 * indices by cols times rows. playVRImageSheet sets playback fields on the image (indices, loop,
 * start time, pause) or shows a frame through setSheetIndex. It can also chain the image to wait
 * on another image's completion.
 */
package com.brivorio.android.lepton;

import java.util.Vector;

public class LeptonVRImageSheet {
    private static String TAG = "Lepton";

    public static void setVRImageSheet(String[] arg) {
        /*
                0: command
                1: image ID
                2: cols
                3: rows
                4: fps, "undefined" means 30
         */
        String imageID = arg[1];
        LeptonVRImage image = LeptonVRImage.images.get(imageID);
        if (image == null) {
            UI.printError("Invalid imageID " + imageID + " in setVRImageSheet");
            return;
        }
        try {
            // isSheet is set before parsing, so a bad cols, rows or fps leaves the image marked as
            // a sheet with only the fields parsed before the failure updated.
            image.isSheet = true;
            image.cols = Integer.parseInt(arg[2]);
            image.rows = Integer.parseInt(arg[3]);
            if (arg[4].equals("undefined")) {
                image.fps = 30;
            } else {
                image.fps = Float.parseFloat(arg[4]);
            }
        } catch (Exception e) {
            UI.printError("Invalid parameters of setVRImageSheet");
        }
    }

    public static void playVRImageSheet(String[] arg) {
        if (!LeptonVRImage.IGNORE_CALLS) {
            /*
                0: command
                1: image ID
                2: startIndex or "true" (continue) / "false" (pause)
                3: endIndex, "undefined" means -1
                4: loop
                5: run after completion
             */
            String imageID = arg[1];
            LeptonVRImage image = LeptonVRImage.images.get(imageID);
            if (image == null) {
                UI.printError("Invalid imageID " + imageID + " in playVRImageSheet");
                return;
            }
            if (!image.isSheet) {
                UI.printError("Invalid imageID " + imageID + " in playVRImageSheet. This is not a sheet.");
                return;
            }
            // The literal strings true and false resume or pause playback and change nothing else.
            if (arg[2].equals("true") || arg[2].equals("false")) {
                image.paused = arg[2].equals("false");
                return;
            }
            boolean error = false;
            // Valid frame indices run from 0 to n-1; a 4x2 sheet gives n = 8, so indices 0 to 7.
            int n = image.cols * image.rows;
            try {
                // startIndex is stored before it is checked, so a rejected command still leaves
                // the new value on the image.
                image.startIndex = Integer.parseInt(arg[2]);
                if (image.startIndex < 0 || image.startIndex >= n) {
                    error = true;
                }
            } catch (Exception e) {
                error = true;
            }
            try {
                image.endIndex = Integer.parseInt(arg[3]);
            } catch (Exception e) {
                if (arg[3].equals("undefined")) {
                    image.endIndex = -1;
                } else {
                    error = true;
                }
            }
            // An end index of -1 means no end frame: the command only shows or jumps to startIndex
            // instead of animating.
            if (image.endIndex != -1 && (image.endIndex < 0 || image.endIndex >= n)) {
                error = true;
            }
            if (error) {
                UI.printError("Invalid start index / end index  in playVRImageSheet.");
                return;
            }
            // loop defaults to 0 on undefined; an explicit value is parsed only when an end index
            // is given, so with endIndex -1 the old loop value stays.
            if (arg[4].equals("undefined")) {
                image.loop = 0;
            }
            image.run_on_completion = arg[5];
            image.forward = true;
            image.jumpToIndex = -1;

            if (image.endIndex != -1) {
                if (!arg[4].equals("undefined")) {
                    try {
                        image.loop = Integer.parseInt(arg[4]);
                    } catch (Exception e) {
                        UI.printError("Invalid loop parameter in playVRImageSheet.");
                        return;
                    }
                }
                // A start equal to the end is a single frame: it is shown at once, the start time
                // is cleared and skipOneUpdate is set.
                if (image.startIndex != image.endIndex) {
                    image.animSheetStartTime = Lepton.getTime();
                    image.currentIndex = -1;
                } else {
                    image.animSheetStartTime = 0;
                    image.skipOneUpdate = true;
                    image.setSheetIndex(image.startIndex);
                }
            } else {
                if (image.animSheetStartTime > 0) {
                    //animation is running: jump to the start index
                    image.jumpToIndex = image.startIndex;
                } else {
                    //animation is not running: show the start index directly
                    image.setSheetIndex(image.startIndex);
                }
            }

            // The image named in slot 5 records this one in its dependencies list and this one is
            // paused; an unknown name only prints an error and leaves playback unpaused.
            if (!image.run_on_completion.equals("undefined")) {
                LeptonVRImage prevImage = LeptonVRImage.images.get(image.run_on_completion);
                if (prevImage == null) {
                    UI.printError("Invalid imageID of run_on_completion " + image.run_on_completion + " in playVRImageSheet");
                } else {
                    if (prevImage.dependencies == null) {
                        prevImage.dependencies = new Vector<>();
                    }
                    prevImage.dependencies.add(image);
                    //paused until prerequisite is completed
                    image.paused = true;
                }
            }
        }
    }


}
