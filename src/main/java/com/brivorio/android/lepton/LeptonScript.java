/*
 * Parses scripts from a JSON object or from SAX-style callbacks and then plays them frame by
 * frame. The callbacks run in this order: addScript, then addAt, addBefore, addPre and addAssign,
 * then endScript. Playback starts through playScript or jumpCurrent. After that, the static
 * performScript runs each cycle and calls stepCurrent on every running top-level script.
 * stepCurrent first steps the before scripts in order, then fires due ats through executeAt, which
 * may prepare, step or jump a child script. Static fields shared by all scripts hold pause state,
 * trace modes and the running count, and progress is reported to the UI as executed JavaScript
 * strings.
 */
package com.brivorio.android.lepton;

import android.util.JsonReader;
import android.util.Log;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * A named script made of preconditions, assignments, "before" scripts and a list of timed ats.
 * Each at may set variables, start another script, move the camera towards a view
 * and set the position of a sequence.
 */
public class LeptonScript {
    /**
     * A script normally moves from WAITING_FOR_BEFORE to PLAYING, optionally to WAITING_FOR_TASKS,
     * then to FINISHED, and setState keeps RUNNING_COUNT in step with every entry to or exit from
     * FINISHED.
     */
    private static final int STATE_WAITING_FOR_BEFORE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_WAITING_FOR_TASKS = 2; //script time is over,
    // but some ats are still running.
    private static final int STATE_FINISHED = 3;
    /**
     * When true, every top-level script that is not finished is stepped each cycle; when false,
     * only Lepton.RUNNING is stepped, and playScript refuses a new script while one is set unless
     * it is the init script.
     */
    public static boolean MULTI_SCRIPT = false;
    public static float INIT_SCRIPT_THETA = 0;
    public static boolean lastScriptIsInit = false;
    /**
     * With this flag set, executeAt calls loView.copy(CAMERA) for the first view at that has a
     * next index above zero, and CURRENT_VIEW_SET then blocks further copies while it stays true.
     */
    public static boolean VIEW_TRANSITION_FROM_CURRENT = false;
    public static boolean CURRENT_VIEW_SET = false;

    /**
     * A pause remembers whether the mouse caused it; pauseScript and continueScript ignore calls
     * from the other source while such a pause holds.
     */
    public static boolean ANIMATION_PAUSED = false;
    public static boolean ANIMATION_PAUSED_BY_MOUSE = false;
    public static boolean TRACE_CURRENT_TIME_MODE = false;
    public static boolean TRACE_SCENE_STATE = false;
    public static boolean TRACE_PRECONDITIONS = false;
    /**
     * Number of scripts not in STATE_FINISHED, changed only by setState and zeroed by
     * resetScripts; runningCount reports it only in MULTI_SCRIPT mode.
     */
    private static int RUNNING_COUNT = 0;
    public static LeptonScript[] scriptsArray = new LeptonScript[0];
    /**
     * Set when a script finishes during a cycle; the static performScript clears both at its start
     * and posts the scene change and preconditions at its end.
     */
    private static boolean POST_SCENE_CHANGE = false;
    private static boolean POST_PRECONDITIONS = false;
    private static final String TAG = "Lepton";
    /**
     * Target of the addAt, addBefore, addPre, addAssign and endScript callbacks, so one of the
     * constructors must run before them.
     */
    private static LeptonScript parsedScript; //script being currently parsed
    /**
     * At times are expected in ascending order: playback stops scanning at the first at later than
     * currentTime, and endScript takes the last at's t as myDuration.
     */
    private Vector<LeptonAt> ats = new Vector<>(); //we will assign this to atArray using vector
    public boolean snapOnLoop = false; // if loop=true and snap=true then, when loop, resetscene
    public boolean isInitScript = false;
    public String scriptID;
    /**
     * Variable to value pairs that must all match UI global variables for the script to play; null
     * means no preconditions.
     */
    public Hashtable<String, String> pre = null;
    /**
     * Written to UI global variables when the script finishes or is jumped to its end.
     */
    public Hashtable<String, String> assign = null;
    public int numBefores = 0;                                //number of named scripts to execute before starting this one
    private LeptonAt[] atArray;
    private boolean loop;
    private Vector<String> beforeScript = new Vector<String>(); //name of script
    private Vector<Float> beforeDuration = new Vector<Float>();//negative means full duration.
    private int numAts = 0; //Dimension of ats
    private int currentState = STATE_FINISHED;//Do not play
    private float myDuration = 0; // not counting before scripts.
    private boolean[] atRunning = null;//dimension = numAts. True when at is running has not been exhausted.
    /**
     * Seconds of this script's own timeline; before scripts are not counted, and it is reset to 0
     * when the ats start.
     */
    private double currentTime = 0;
    /**
     * Set by any executeAt call that keeps running; stepCurrent clears it before revisiting
     * running ats, and those ats set it again if they still need steps.
     */
    private boolean hasRunningAts = false;
    private int currentBeforeIdx = 0;
    private float currentBeforeRate = 0;
    /**
     * Result of the executeAt call in progress; it is reset at the start of each call.
     */
    private boolean leaveRunning = false;
    private int currentAtIdx = 0; //within this script. Index of next tween to execute
    private boolean topLevel = false; //played or jumped to by the page, not started by another script's at or before

    /**
     * Reads the keys id, pre, assign, before and at, and skips any other key. It sets parsedScript
     * first so that endScript, called by addScriptFromUI, finalizes this instance. On an
     * IOException the trace is printed and whatever was parsed so far is kept.
     */
    public LeptonScript(JsonReader r) {
        parsedScript = this;
        try {
            r.beginObject();
            while (r.hasNext()) {
                String name = r.nextName();
                if (name.equals("id")) {
                    scriptID = r.nextString();
                    // The init script may be replayed while running, and playing it interrupts all
                    // other scripts.
                    isInitScript = scriptID.equals(Lepton.INIT_SCRIPT_NAME);
                } else if (name.equals("pre")) {
                    if (pre == null)
                        pre = new Hashtable<>();
                    parseVariableValuePairs(r, pre);
                } else if (name.equals("assign")) {
                    if (assign == null)
                        assign = new Hashtable<>();
                    parseVariableValuePairs(r, assign);
                } else if (name.equals("before")) {
                    parseBefores(r);
                } else if (name.equals("at")) {
                    r.beginArray();
                    while (r.hasNext()) {
                        // Each array element is read by LeptonAt from the same reader; numAts
                        // counts them so endScript can size the arrays.
                        LeptonAt at = new LeptonAt(r);
                        ats.add(at);
                        numAts++;

                    }
                    r.endArray();
                } else {
                    r.skipValue();
                }
            }
            r.endObject();
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Used by addScript; spaces in the id become underscores, so "main view" is stored as
     * "main_view".
     */
    public LeptonScript(Attributes a) {
        scriptID = LeptonModel.getStringValue(a, "id", null).replace(" ", "_");
        isInitScript = scriptID.equals(Lepton.INIT_SCRIPT_NAME);
        LeptonModel.getIntValue(a, "length", 0);
        currentState = STATE_FINISHED;
    }

    /**
     * Clears only the static array, the count and the pause flag; the scripts in Lepton.MODEL and
     * their own state are left untouched.
     */
    public static void resetScripts() {
        scriptsArray = new LeptonScript[0];
        RUNNING_COUNT = 0;
        ANIMATION_PAUSED = false;
    }

    /**
     * Registers the new script under its id, replacing any earlier one; the following callbacks
     * fill it until endScript.
     */
    public static void addScript(Attributes a) {
        parsedScript = new LeptonScript(a);
        Lepton.MODEL.scripts.put(parsedScript.scriptID, parsedScript);
    }

    /**
     * Parses one JSON script. A repeated id is reported to the UI console, but the new script
     * still replaces the old one. endScript then builds the arrays because the constructor set
     * parsedScript.
     */
    public static void addScriptFromUI(String s) {
        char[] chars = s.toCharArray();
        CharArrayReader cr = new CharArrayReader(chars);
        JsonReader r = new JsonReader(cr);
        LeptonScript sc = new LeptonScript(r);
        if (Lepton.MODEL.scripts.get(sc.scriptID) != null) {
            s = "console.error(\"addScript: script " + sc.scriptID + " redefined\")";
            UI.execute(s);
        }
        Lepton.MODEL.scripts.put(sc.scriptID, sc);
        endScript();
    }

    //Format is [{"variable":"v","value":"xx"},{...}]
    //For assign and pre.
    private void parseVariableValuePairs(JsonReader r, Hashtable<String, String> hash) throws IOException {
        String var, value, name, s;
        r.beginArray();
        while (r.hasNext()) {
            var = null;
            value = null;
            //Parse var value from JSON object
            r.beginObject();
            while (r.hasNext()) {
                name = r.nextName();
                if (name.equals("variable")) {
                    var = r.nextString();
                } else if (name.equals("value")) {
                    value = r.nextString();
                } else {
                    s = r.nextString();
                    s = "console.error(\"addScript: invalid 'pre' or 'assign'  attribute " + name + "\")";
                    UI.execute(s);
                }
            }
            if (var != null) {
                hash.put(var, value);
            }
            r.endObject();
        }
        r.endArray();
    }

    /**
     * An entry without "script" is dropped. A missing duration stays 0, which prepareToPlay turns
     * into a very high rate: a 2 s before script gets rate 2/0.001 = 2000 and finishes in its
     * first step.
     */
    private void parseBefores(JsonReader r) throws IOException {
        String name, s, script;
        Float duration = new Float(0);
        r.beginArray();
        while (r.hasNext()) {
            script = null;
            duration = new Float(0);
            //Parse script and duration from JSON object
            r.beginObject();
            while (r.hasNext()) {
                name = r.nextName();
                if (name.equals("script")) {
                    script = r.nextString();
                } else if (name.equals("duration")) {
                    duration = new Float((float) r.nextDouble());
                } else {
                    s = r.nextString();
                    s = "console.error(\"addScript: invalid 'before' attribute " + name + "\")";
                    UI.execute(s);
                }
            }
            if (script != null) {
                beforeScript.add(script);
                beforeDuration.add(duration);
                numBefores++;
            }
            r.endObject();
        }
        r.endArray();
    }

    /**
     * Must follow parsing, because playback indexes atArray and atRunning. myDuration is the last
     * at's time, so ats at 0, 2 and 5 give 5; with no ats it stays 0.
     */
    public static void endScript() {
        parsedScript.atArray = new LeptonAt[parsedScript.numAts];
        parsedScript.ats.toArray(parsedScript.atArray);
        parsedScript.atRunning = new boolean[parsedScript.numAts];
        if (parsedScript.numAts > 0) {
            parsedScript.myDuration = parsedScript.atArray[parsedScript.numAts - 1].t;
        }
    }

    /**
     * Calls append in order, so call order sets at order and must follow ascending time.
     */
    public static void addAt(Attributes a) {
        LeptonAt at = new LeptonAt(a);
        parsedScript.ats.add(at);
        parsedScript.numAts++;
    }

    /**
     * A missing script attribute gives an empty name, and a missing duration gives 0.
     */
    public static void addBefore(Attributes a) {
        String t = LeptonModel.getStringValue(a, "script", "");
        float d = LeptonModel.getFloatValue(a, "duration", 0);
        parsedScript.beforeScript.add(t);
        parsedScript.beforeDuration.add(new Float(d));
        parsedScript.numBefores++;
    }

    public static void addPre(Attributes a) {
        if (parsedScript.pre == null)
            parsedScript.pre = new Hashtable<String, String>();
        String v = LeptonModel.getStringValue(a, "variable", null);
        String val = LeptonModel.getStringValue(a, "value", null);
        parsedScript.pre.put(v, val);
    }

    public static void addAssign(Attributes a) {
        if (parsedScript.assign == null)
            parsedScript.assign = new Hashtable<String, String>();
        String v = LeptonModel.getStringValue(a, "variable", null);
        String val = LeptonModel.getStringValue(a, "value", null);
        parsedScript.assign.put(v, val);
    }

    /**
     * Posted only on real transitions by pauseScript and continueScript.
     */
    public static void postScriptPaused(boolean b) {
        UI.execute("lepton.currentScriptPaused=" + b + ";");
    }

    /**
     * In MULTI_SCRIPT mode the UI keeps a map of times per script, created on the first call, and
     * a negative t marks that script as undefined. For example, "intro" at 1.5 posts
     * lepton.currentScriptTime['intro']=1.5. Otherwise a single id and time are posted, and the id
     * "undefined" clears both.
     */
    public static void postCurrentTime(String scriptID, float t) {
        if (MULTI_SCRIPT) {
            if (!Lepton.MODEL.currentScriptTimeDefined) {
                UI.execute("lepton.currentScriptTime = {};");
                Lepton.MODEL.currentScriptTimeDefined = true;
            }
            if (t < 0) {
                UI.execute("lepton.currentScriptTime['" + scriptID + "']=undefined;");
            } else {
                UI.execute("lepton.currentScriptTime['" + scriptID + "']=" + t + ";");
            }
        } else {
            if (scriptID.equals("undefined")) {
                UI.execute("lepton.currentScriptID=undefined; lepton.currentScriptTime=undefined;");
            } else {
                UI.execute("lepton.currentScriptID='" + scriptID + "'; lepton.currentScriptTime=" + t + ";");
            }
        }
    }

    /**
     * Does nothing in single mode when no script runs. The UI is told only when the state actually
     * changes from running to paused.
     */
    public static void pauseScript(boolean byMouse) {
        if (Lepton.RUNNING == null && !MULTI_SCRIPT) {
            return;
        }
        if (ANIMATION_PAUSED && ANIMATION_PAUSED_BY_MOUSE != byMouse) {
            return;
        }
        if (TRACE_CURRENT_TIME_MODE) {
            if (!ANIMATION_PAUSED) {
                postScriptPaused(true);
            }
        }
        ANIMATION_PAUSED = true;
        ANIMATION_PAUSED_BY_MOUSE = byMouse;
    }

    public static void continueScript(boolean byMouse) {
        if (Lepton.RUNNING == null && !MULTI_SCRIPT) return;
        if (ANIMATION_PAUSED && ANIMATION_PAUSED_BY_MOUSE != byMouse) {
            return;
        }
        if (ANIMATION_PAUSED == true) {
            // Restarting the clock here keeps the paused interval out of the next dt, so the
            // script does not jump forward.
            Lepton.LAST_TIME = Lepton.getTime();
            ANIMATION_PAUSED = false;
            if (TRACE_CURRENT_TIME_MODE) {
                postScriptPaused(false);
            }
        }
    }

    /**
     * Setting the same state returns early so the count is not changed twice. Moves among
     * non-finished states leave the count alone.
     */
    private void setState(int state) {
        if (state == currentState) {
            return;
        }
        if (state == STATE_FINISHED) {
            RUNNING_COUNT--;
        } else if (currentState == STATE_FINISHED) {
            RUNNING_COUNT++;
        }
        currentState = state;
    }

    /**
     * Succeeds when preconditions hold or the script loops. It then resets time, enters
     * WAITING_FOR_BEFORE and prepares the first before script whose own prepareToPlay succeeds;
     * befores that fail are skipped. Otherwise the script is marked finished and false is
     * returned. topLevel is cleared here, and page-level callers set it again.
     */
    public boolean prepareToPlay() {
        boolean ready = false;
        topLevel = false;
        if (testPreconditions() || loop) {
            currentTime = 0;
            setState(STATE_WAITING_FOR_BEFORE);
            clearRunningAts();
            if (numBefores > 0) {
                currentBeforeIdx = 0;
                while (currentBeforeIdx < numBefores) {
                    LeptonScript reqS = Lepton.MODEL.scripts.get(beforeScript.elementAt(currentBeforeIdx));

                    // The rate lets a before script fit its given duration: a 4 s script given 2 s
                    // gets 4/2.001, about 2, so it runs at roughly double speed. The added 0.001
                    // keeps a 0 duration from dividing by zero.
                    currentBeforeRate = 1;
                    if (beforeDuration.elementAt(currentBeforeIdx) >= 0)
                        currentBeforeRate = reqS.getDuration() / (beforeDuration.elementAt(currentBeforeIdx) + 0.001f);
                    // Stops at the first prepared before; stepCurrent carries on from
                    // currentBeforeIdx.
                    if (reqS.prepareToPlay()) {
                        break;
                    }
                    currentBeforeIdx++;
                }
            }
            ready = true;
        } else {
            setState(STATE_FINISHED);
        }
        return ready;
    }

    /**
     * Adds time spent in child scripts started by ats, recursively. For example, myDuration 5 with
     * an at at t=3 that starts a 4 s child gives 7. Before scripts are not included.
     */
    private float getDuration() {
        float dur = myDuration;
        LeptonScript reqS;
        for (int j = 0; j < numAts; j++) {
            if (atArray[j].script != null) {
                reqS = Lepton.MODEL.scripts.get(atArray[j].script);
                float sd = reqS.getDuration() + atArray[j].t;
                if (sd > dur)
                    dur = sd;
            }
        }
        return dur;
    }

    private void clearRunningAts() {
        for (int j = 0; j < numAts; j++) {
            atRunning[j] = false;
        }
        hasRunningAts = false;
    }

    //Executes or jumps to an At
    //return true if the at keeps running
    public boolean executeAt(int atIdx, double dt, double t, boolean jumping) {
        float at_t, duration, dt0;
        LeptonView loView, hiView;
        LeptonSequence s;
        float p;
        float nextP;
        String seqID;
        LeptonScript reqS;
        Hashtable<String, String> asgn;
        if (Lepton.MODEL == null) {
            return false;
        }
        leaveRunning = false;
        at_t = atArray[atIdx].t;
        asgn = atArray[atIdx].assign;

        //Set assignments.
        if (dt == 0 && asgn != null) {
            String var, val;
            Enumeration<String> e = asgn.keys();
            while (e.hasMoreElements()) {
                var = e.nextElement();
                val = asgn.get(var);
                UI.setGlobalVar(var, val, true);
            }
        }

        String atScript = atArray[atIdx].script;
        if (atScript != null) {
            reqS = Lepton.MODEL.scripts.get(atScript);
            // The at stays running while its child runs; only a finished stepCurrent result from
            // the child clears this.
            leaveRunning = true;
            if (jumping) {
                reqS.jumpCurrent(t - at_t, false, false);
            } else {
                if (dt == 0) {
                    reqS.prepareToPlay();
                } else {
                    if (reqS.stepCurrent(dt)) {
                        leaveRunning = false;
                    }
                }
            }
        }

        dt0 = 0;
        duration = 0;
        // Only a next index above this one makes an interpolation; otherwise dt0 stays 0.
        int nextAtIdx = atArray[atIdx].next;
        if (nextAtIdx > atIdx) {
            duration = atArray[nextAtIdx].t - at_t;
            // If the next at has the same time, duration stays 0 and dt0 stays 1, so the blend
            // completes at once.
            dt0 = 1;
        }
        if (duration > 0) {
            // For example, an at at 2 s with its next at at 6 s, evaluated at t=3, gives dt0 = 1/4
            // = 0.25.
            dt0 = (float) ((t - at_t) / duration);
            if (dt0 > 1) dt0 = 1;
        }
        if (nextAtIdx > atIdx && dt0 < 1) {
            leaveRunning = true;
        }
        if (atArray[atIdx].view != null) {
            // Views and sequences are looked up by name on first use and cached on the at.
            loView = atArray[atIdx].viewObject;
            if (loView == null) {
                loView = Lepton.MODEL.views.get(atArray[atIdx].view);
                atArray[atIdx].viewObject = loView;
            }
            if (loView != null) {

                if (VIEW_TRANSITION_FROM_CURRENT) {
                    if ((!CURRENT_VIEW_SET) && nextAtIdx > 0) {
                        loView.copy(LeptonView.CAMERA);
                        System.out.println("loView.setCurrent(CAMERA)");
                        CURRENT_VIEW_SET = true;
                    }
                }
                hiView = null;
                if (atArray[nextAtIdx].view != null) {
                    hiView = atArray[nextAtIdx].viewObject;
                    if (hiView == null) {
                        hiView = Lepton.MODEL.views.get(atArray[nextAtIdx].view);
                        atArray[nextAtIdx].viewObject = hiView;
                    }
                }
                // Without a target view the camera takes loView; at dt0 of 1 or more it takes
                // hiView; otherwise it blends between the two.
                if (hiView == null || dt0 < 0) {
                    LeptonView.CAMERA.setCurrent(loView, false);
                } else if (dt0 >= 1) {
                    LeptonView.CAMERA.setCurrent(hiView, false);
                } else {
                    LeptonView.CAMERA.setInterpolated(loView, hiView, dt0);
                }
            }
        }
        if (atArray[atIdx].sequence != null) {
            s = atArray[atIdx].seqObject;
            if (s == null) {
                s = Lepton.MODEL.sequences.get(atArray[atIdx].sequence);
                atArray[atIdx].seqObject = s;
            }
            if (s != null) {
                // With seqID set, the sequence is switched by id; otherwise wp positions are
                // interpolated.
                p = atArray[atIdx].wp;
                seqID = atArray[atIdx].seqID;
                if (seqID != null) {
                    s.setCurrentID(seqID);
                } else {
                    nextP = p;
                    if (nextAtIdx > atIdx) nextP = atArray[nextAtIdx].wp;
                    // A finished at sets the sequence to the next at's position; a running one
                    // blends it. For example, p 0.2, nextP 0.6 and dt0 0.5 give 0.4, and the
                    // result is capped at 1.
                    if (!leaveRunning)
                        s.setCurrentP(nextP);
                    else
                        s.setCurrentP(Math.min((nextP - p) * dt0 + p, 1));
                }
            }
        }
        // atRunning lets stepCurrent revisit only the ats that still need steps.
        if (leaveRunning) {
            hasRunningAts = true;
            atRunning[atIdx] = true;
            return true;
        } else {
            atRunning[atIdx] = false;
            return false;
        }
    }

    /**
     * Puts the script at time t without playing frames: before scripts are jumped to their ends,
     * and each at up to t runs in jump mode. It returns false if the model is absent or
     * preconditions fail. A negative t is clamped to 0. When continueScript is false, the script
     * always finishes here and applies its assignments.
     */
    public boolean jumpCurrent(double t, boolean snapCamera, boolean continueScript) {
        int numBefores, i;
        LeptonScript scr;
        if (Lepton.MODEL == null) { //before model is ready.
            return false;
        }

        if (testPreconditions() == false) { //Don't jump if preconditions not met
            return false; //cannot play
        }
        if (t < 0) {
            t = 0;
        }
        clearRunningAts();
        numBefores = this.beforeScript.size();
        for (i = 0; i < numBefores; i++) {
            scr = Lepton.MODEL.scripts.get(beforeScript.elementAt(i));
            // Jumping the before scripts to their ends applies their final state before this
            // script's ats run.
            scr.jumpCurrent(scr.getDuration(), false, false);
        }
        currentAtIdx = 0;
        while ((currentAtIdx < numAts) && (atArray[currentAtIdx].t <= t)) {
            executeAt(currentAtIdx, 0, t, true);
            currentAtIdx++;
        }
        // topLevel lets the static performScript keep stepping the script from t.
        if (t < myDuration && continueScript) {
            setState(STATE_PLAYING);
            if (!MULTI_SCRIPT)
                Lepton.RUNNING = this;
            topLevel = true;
            if (TRACE_CURRENT_TIME_MODE) {
                postCurrentTime(scriptID, (float) t);
            }
        } else if (hasRunningAts && continueScript) {
            setState(STATE_WAITING_FOR_TASKS);
            if (!MULTI_SCRIPT) Lepton.RUNNING = this;
            topLevel = true;
        } else {
            // Reaching or passing the end with nothing left running finishes the script as a
            // normal end would.
            setAssignments();
            setState(STATE_FINISHED);
            POST_PRECONDITIONS = TRACE_PRECONDITIONS;
            POST_SCENE_CHANGE = true;
            if (TRACE_CURRENT_TIME_MODE) {
                if (MULTI_SCRIPT)
                    postCurrentTime(scriptID, -1);
                else
                    postCurrentTime("undefined", 0);
            }
        }
        currentTime = t;
        if (snapCamera)
            LeptonView.CAMERA.snapCamera();
        return true;
    }

    /**
     * Returns true once the script is finished, including when it was already finished; parent
     * scripts treat that as "child done".
     */
    public boolean stepCurrent(double dt) {
        int atIdx;
        if (Lepton.MODEL == null) {
            return false;
        }
        boolean stop = false;
        if (currentState == STATE_FINISHED) {
            return true;
        }
        // Before scripts are stepped one at a time at their own rates. The first needs no prepare
        // here because prepareToPlay already did it; a before whose prepare fails is skipped.
        if (currentState == STATE_WAITING_FOR_BEFORE) {
            boolean doPrepare = false;
            while (currentBeforeIdx < numBefores) {
                LeptonScript reqS = Lepton.MODEL.scripts.get(beforeScript.elementAt(currentBeforeIdx));
                boolean prepared = true;
                if (doPrepare) { // the previous before script has finished, so this one needs to be prepared.
                    currentBeforeRate = 1;
                    if (beforeDuration.elementAt(currentBeforeIdx) >= 0)
                        currentBeforeRate = reqS.getDuration() / (beforeDuration.elementAt(currentBeforeIdx) + 0.001f);

                    prepared = reqS.prepareToPlay();
                }
                if (prepared) {
                    if (!reqS.stepCurrent(currentBeforeRate * dt)) {
                        return false; //Keep waiting
                    }
                    doPrepare = true;
                }
                currentBeforeIdx++;
            }

            //Current script needs to be initialized
            clearRunningAts();
            setState(STATE_PLAYING);
            currentTime = 0;
            currentAtIdx = 0;
        } else {
            currentTime += dt;
        }
        if (TRACE_CURRENT_TIME_MODE) {
            postCurrentTime(scriptID, (float) currentTime);
        }

        // Only ats already fired, those below currentAtIdx, can be running, and they advance
        // before new ats fire.
        if (hasRunningAts) { /* STATE_WAITING_FOR_TASKS */
            hasRunningAts = false;
            for (atIdx = 0; atIdx < currentAtIdx; atIdx++) {
                if (atRunning[atIdx] == true) {
                    executeAt(atIdx, dt, currentTime, false);
                }
            }
        }
        // In WAITING_FOR_TASKS no new ats fire; only running ones continue.
        if (currentState == STATE_PLAYING) {
            while (currentAtIdx < numAts) {
                if (atArray[currentAtIdx].t <= currentTime) {
                    executeAt(currentAtIdx, 0, currentTime, false);
                    currentAtIdx++;
                } else {
                    break;
                }
            }
        }

        // The test is strictly greater, so the last at, at myDuration, fires one step before the
        // script finishes. With myDuration 5, the step reaching 5.0 fires it and a later step ends
        // the script.
        if (currentTime > myDuration) {
            if (hasRunningAts) {
                setState(STATE_WAITING_FOR_TASKS);
                Log.e(TAG, "STATE_WAITING_FOR_TASKS");
            } else {
                setAssignments();
                setState(STATE_FINISHED);
                stop = true;
                POST_PRECONDITIONS = TRACE_PRECONDITIONS;
                POST_SCENE_CHANGE = true;
                if (TRACE_CURRENT_TIME_MODE) {
                    if (MULTI_SCRIPT)
                        postCurrentTime(scriptID, -1);
                    else
                        postCurrentTime("undefined", 0);
                }
                if (Lepton.ARMode()) {
                    Lepton.tango.animationEnded();
                }
                if (Lepton.ARCoreMode()) {
                    Lepton.arcore.animationEnded();
                }
            }
        }
        return stop;
    }

    /**
     * Values are applied in Hashtable key order, which is unspecified.
     */
    private void setAssignments() {
        if (assign != null) {
            String var, val;
            Enumeration<String> e = assign.keys();
            while (e.hasMoreElements()) {
                var = e.nextElement();
                val = assign.get(var);
                UI.setGlobalVar(var, val, true);
            }
        }
    }

    /**
     * The id "undefined" means every script. In MULTI_SCRIPT mode each matching unfinished script
     * is finished and its loop cleared, so it is not restarted. In single mode it acts only while
     * a script runs, then finishes all scripts and clears Lepton.RUNNING.
     */
    public static void interruptScript(String scriptID) {
        if (Lepton.MODEL == null || Lepton.MODEL.scripts == null) {
            return;
        }
        Log.w(TAG, "Interupt script " + (scriptID.equals("undefined") ? "All" : scriptID));
        if (MULTI_SCRIPT == true) {
            Enumeration<String> e = Lepton.MODEL.scripts.keys();
            boolean changed = false;
            while (e.hasMoreElements()) {
                LeptonScript s = Lepton.MODEL.scripts.get(e.nextElement());
                if (scriptID.equals("undefined") || s.scriptID.equals(scriptID)) {
                    if (s.currentState != STATE_FINISHED) {
                        changed = true;
                        s.setState(STATE_FINISHED);
                        s.loop = false;
                        if (TRACE_CURRENT_TIME_MODE) {
                            postCurrentTime(s.scriptID, -1);
                        }
                        Log.d(TAG, "***** Script " + s.scriptID + " has been interrupted");
                    }
                }
            }
            if (changed) {
                POST_PRECONDITIONS = TRACE_PRECONDITIONS;
                UI.postSceneChange();
            }
        } else {
            if (Lepton.RUNNING != null) {
                Log.d(TAG, "***** Interrupt Script " + Lepton.RUNNING.scriptID);
                Enumeration<String> e = Lepton.MODEL.scripts.keys();
                while (e.hasMoreElements()) {
                    Lepton.MODEL.scripts.get(e.nextElement()).setState(STATE_FINISHED);
                }
                Lepton.RUNNING = null;
                POST_PRECONDITIONS = TRACE_PRECONDITIONS;
                UI.postSceneChange();
                if (TRACE_CURRENT_TIME_MODE) {
                    postCurrentTime("undefined", 0);
                }
            }
        }
    }

    public static boolean isRunning() {
        if (MULTI_SCRIPT == true) {
            if (runningCount() > 0)
                return true;
        } else {
            if (Lepton.RUNNING != null)
                return true;
        }
        return false;
    }

    /**
     * In single mode the answer is 0 or 1, depending on Lepton.RUNNING.
     */
    public static int runningCount() {
        if (MULTI_SCRIPT == true) {
            return RUNNING_COUNT;
        } else {
            return Lepton.RUNNING != null ? 1 : 0;
        }
    }

    /**
     * Starts the named script if it is finished, or always if it is the init script. In single
     * mode it is refused while another script runs, except for the init script. It returns true
     * only when prepareToPlay succeeds. The scene is marked unstable even when the name is not
     * found.
     */
    public static boolean playScript(String name, boolean snapOnLoop, boolean loop) {
        boolean r = false;
        if (Lepton.MODEL == null) {
            Log.d(TAG, "LeptonScript.playScript('" + name + "') is called before model is loaded");
        } else {
            if (Lepton.ARMode()) {
                Lepton.tango.animationStarted();
            }
            if (Lepton.ARCoreMode()) {
                Lepton.arcore.animationStarted();
            }

            UI.setSceneStable(false);
            LeptonScript reqS;

            reqS = Lepton.MODEL.scripts.get(name);
            if (reqS == null) {
                Log.e(TAG, "***** Invalid script name " + name);
            } else {
                if (reqS.currentState == STATE_FINISHED || reqS.isInitScript) {
                    lastScriptIsInit = reqS.isInitScript;
                    if (name != null) {
                        try {
                            if (reqS.isInitScript) {
                                // The init script first stops everything else, so it runs alone.
                                interruptScript("undefined");
                            }
                            if (Lepton.RUNNING == null || reqS.isInitScript || MULTI_SCRIPT) {
                                if (reqS.prepareToPlay()) {
                                    if (!MULTI_SCRIPT) Lepton.RUNNING = reqS;
                                    reqS.topLevel = true;
                                    // Restarting the clock makes the first dt count from this
                                    // call.
                                    Lepton.LAST_TIME = Lepton.getTime();
                                    LeptonView.CAMERA.snapAfterChange = snapOnLoop;
                                    reqS.loop = loop;
                                    // snapOnLoop is kept only for looping scripts.
                                    reqS.snapOnLoop = snapOnLoop & loop;
                                    r = true;
                                } else
                                    Log.d(TAG, "scriptToRun.prepareToPlay()=false");
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                    }
                } else {
                    Log.d(TAG, "LeptonScript.playScript('" + name + "') is already running");
                }
            }
        }
        return r;
    }

    /*
     * Executed once per main loop cycle so don't draw in here
     */
    public static void performScript() {
        POST_SCENE_CHANGE = POST_PRECONDITIONS = false;
        double now = Lepton.getTime(), dt;
        // While paused, LAST_TIME is left alone; continueScript resets it when play resumes.
        if (ANIMATION_PAUSED == true || (MULTI_SCRIPT && RUNNING_COUNT == 0)) {
            return;
        }
        dt = Lepton.CURRENT_TIME - Lepton.LAST_TIME;
        if (LeptonRenderer.RENDERING_PAUSED) {
            dt = 0;
        }
        Lepton.LAST_TIME = Lepton.CURRENT_TIME;
        if (dt > 0.5) {
            return;
        } //Hack to avoid performing too many updates after resume;
        if (MULTI_SCRIPT) {
            Enumeration<String> e = Lepton.MODEL.scripts.keys();
            LeptonScript scriptToRun;
            while (e.hasMoreElements()) {
                scriptToRun = Lepton.MODEL.scripts.get(e.nextElement());
                // A script started by another one is stepped by that script.
                if (scriptToRun.currentState != STATE_FINISHED && scriptToRun.topLevel)
                    scriptToRun.performScript(dt);
            }
        } else if (Lepton.RUNNING != null) {
            Lepton.RUNNING.performScript(dt);
        }
        if (POST_SCENE_CHANGE)
            UI.postSceneChange();
        if (TRACE_PRECONDITIONS && POST_PRECONDITIONS) {
            UI.passPreconditions();
        }
    }

    /**
     * When the script finishes, it clears Lepton.RUNNING in either mode, and a looping script
     * restarts through playScript, where prepareToPlay ignores preconditions for loops.
     */
    public void performScript(double dt) {
        double now = Lepton.getTime();
        boolean stop = stepCurrent(dt);
        if (stop) {
            POST_PRECONDITIONS = TRACE_PRECONDITIONS;
            POST_SCENE_CHANGE = true;
            Lepton.RUNNING = null;
            if (loop) {
                playScript(scriptID, snapOnLoop, true);
            }

            // This check runs after a loop restart, so a looping script holds back the
            // renderingStarted event.
            if (LeptonRenderer.INIT_SCRIPT_RUNNING == true && !isRunning()) {
                LeptonRenderer.INIT_SCRIPT_RUNNING = false;
                UI.execPostponed();
                UI.fireEvent("renderingStarted");
                Log.d(TAG, "renderingStarted event fired");
            }
        }
    }

    /*
     * Test preconditions.
     * return true if all preconditions are validated
     */
    public boolean testPreconditions() {
        String var, testVal, actualVal;
        if (pre != null) {
            Enumeration<String> e = pre.keys();
            while (e.hasMoreElements()) {
                var = e.nextElement();
                testVal = pre.get(var);
                actualVal = UI.GLOBAL_VAR.get(var);
                if (actualVal != null) {
                    if (testVal.equals(actualVal)) {
                        continue;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Parameters come from the UI as strings: time "undefined" means the full duration including
     * child scripts, and snap or continue count only when literally "true".
     */
    public static void jumpToTime(String scr, String time, String snap, String continueScript) {
        float t;
        Log.w(TAG, "Jump To Time " + scr + " t=" + time);
        LeptonScript scriptToJump = Lepton.MODEL.scripts.get(scr);
        if (scriptToJump == null) {
            Log.e(TAG, "Invalid script name: " + scr);
        } else {
            if (time.equals("undefined")) {
                t = scriptToJump.getDuration();
            } else {
                t = Float.parseFloat(time);
            }
            scriptToJump.jumpCurrent(t, snap.equals("true"), continueScript.equals("true"));
        }
    }

    /**
     * Jumps to the end with a camera snap and no further play, so final views and assignments
     * apply at once.
     */
    public static void playInstantly(String scr) {
        jumpToTime(scr, "undefined", "true", "false");
    }

    /**
     * Scans the init script's ats from last to first and returns the theta of the last at that
     * names a view, or 0 if none does.
     */
    public static float getInitScriptTheta() {
        LeptonScript init;
        float initTheta = 0;
        init = Lepton.MODEL.scripts.get(Lepton.INIT_SCRIPT_NAME);
        for (int j = init.atArray.length - 1; j >= 0; j--) {
            LeptonAt at = init.atArray[j];
            if (at.view != null) {
                LeptonView view = Lepton.MODEL.views.get(at.view);
                Log.d(TAG, "Init view  found theta=" + view.theta);
                return view.theta;
            }
        }
        Log.d(TAG, "Init view not found");
        return initTheta;
    }

}
