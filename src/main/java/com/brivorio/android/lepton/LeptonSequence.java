/*
 * Drives keyframe animation of a scene object. A sequence holds waypoints ordered by a parameter
 * p. Setting p, or jumping to a named waypoint, picks the pair of waypoints around it, blends the
 * fields that the waypoint's bit mask enables, and pushes the result onto the object and a UI
 * global variable. Sequences come either from XML parsing callbacks or from a JSON string sent by
 * the UI script. The XML callbacks share static "currently parsed" fields, so they must run as
 * addSequence first, then addWaypoint and addFilter. Multi-track sequences forward every change of
 * p or waypoint to companion sequences found by name.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class LeptonSequence {

	/**
	 * Bit flags combined in a waypoint's mask. Each set bit makes setCurrentWP copy and
	 * interpolate that group of fields, and makes applyState write them to the object.
	 */
	public static final int WP_POSITION = 0x1;
	public static final int WP_PIVOT = 0x2;
	public static final int WP_ORIENTATION = 0x4;
	public static final int WP_ALPHA = 0x8;
	public static final int WP_FILTER_MAT = 0x10;
	public static final int WP_SWAP_MAT = 0x20;
	public static final int WP_UVOFFSET = 0x40;
	public static final int WP_COLLADA = 0x80; // COLLADA transform.
	
	private	static String  TAG = "Lepton";
	/**
	 * Scratch output for minimum-angle orientation interpolation. It is static, so all sequences
	 * share it.
	 */
	private static LeptonView.EulerAngles out = new LeptonView.EulerAngles();

	private LeptonObject		object;
	private String idp = null;
	/**
	 * Set after the first missing-object log, so applyState reports it only once per sequence.
	 */
	boolean NO_OBJECT_ERROR = false;

	/**
	 * Companion track sequences, with index 0 unused. Entries are filled lazily by looking up the
	 * name "<seqID>_Track_<k>".
	 */
	public LeptonSequence[]		track;
	public ColladaTransform		target;
	public FloatArray 			floatArray;

	public String		seqID;
	public String		objectID;
	/**
	 * Waypoints, taken as ordered by ascending p; only the first numWPs are valid.
	 */
	public Waypoint[]	wp;
	/**
	 * Count of waypoints added by addWaypoint so far, which is also the next write index into wp.
	 */
	public int			length;
	public int			maxLength;
	public int			numWPs;
	public int			numTracks;
	public float		duration;
	public float[]		value;
	public String		targetName;
	public String		valueID;

	public int			targetIndex;
	public int			targetCount;

	/**
	 * Last parameter passed to setCurrentWP. It starts at -1e7 so it lies before any ordinary
	 * waypoint p.
	 */
	public float		currentP;
	/**
	 * ID of the waypoint that p sits exactly on, or null when p lies between two waypoints.
	 */
	public String		currentID;
	/**
	 * Mask copied from the lower waypoint of the current pair.
	 */
	public int			mask;

	public float x, y, z;		
	public float theta, phi, psi;
	public float pivX, pivY, pivZ;
	public float alpha;
	public float du, dv;
	public String mat;
	public String swap;
	public FilterMaterial currentFilterMaterial;
	
	/**
	 * Sequence currently being filled by the XML parsing callbacks.
	 */
	public static LeptonSequence	parsedSequence;
	
	private static Waypoint			parsedWaypoint;
	
	/**
	 * Cache of the last index and p found by setCurrentP, so that increasing p values resume the
	 * scan instead of restarting at 0.
	 */
	private int					hiWpIdx;
	private float				hiWpIdxP;

	/**
	 * Reads the XML attributes. wp gets capacity maxLength but stays empty until addWaypoint fills
	 * it, or until createWaypoints does so when COLLADA export optimization is on.
	 */
	public LeptonSequence(Attributes element) 
	{
		seqID = LeptonModel.getStringValue(element, "id", null).replace(" ", "_");		//	Replace spaces with underscores for tracks of the same sequence.
		objectID = LeptonModel.getStringValue(element, "object", null);
		length = 0;
		maxLength = LeptonModel.getIntValue(element, "length", 0);
		numTracks = LeptonModel.getIntValue(element, "num-tracks", 1);
		if (numTracks > 1) {
			track = new LeptonSequence[numTracks];
			for (int j = 0; j < numTracks; j++) {
				track[j] = null;
			}
		} else {
			track = null;
		}
		if (maxLength > 0) wp = new Waypoint[maxLength]; else wp = null;
		if (Lepton.MODEL.COLLADA) {
			duration = LeptonModel.getFloatValue(element, "duration", 1f);
			value = new float[4];
			if (Lepton.MODEL.OPTIMIZE_WAYPOINTS_EXPORT) 
			{
				// Two floats per waypoint, consumed pairwise by createWaypoints.
				floatArray = new FloatArray("", maxLength * 2);
				mask = LeptonModel.getIntValue(element, "mask", WP_COLLADA);
				targetName = LeptonModel.getStringValue(element, "target", null);
				valueID = LeptonModel.getStringValue(element, "valueID", null);
			}
			else {
				targetName = "";
				valueID = "";
			}
		}
		else mask = 0;
		currentP = -1e7f;
		currentID = null;
		x = y = z = theta = phi = psi = pivX = pivY = pivZ = du = dv = 0f;
		alpha = 1f;
		mat = null;
		swap = null;
		hiWpIdx = 0;
		hiWpIdxP = 0f;
	}


	/**
	 * Builds a sequence with all its waypoints from a JSON object. Any parse error is logged and
	 * rethrown to the caller.
	 */
	public LeptonSequence (JSONObject jo) throws Exception
	{
		try 
		{
			seqID = ((String) jo.get("id")).replace(" ", "_");		//	Replace spaces with underscores for tracks of the same sequence.
			objectID = (String) jo.get("object");
			// Object IDs get the same space-to-underscore replacement as sequence IDs.
			if (objectID != null) objectID = objectID.replace(" ", "_");
			
			JSONArray a = jo.getJSONArray("waypoint");
			if (a != null) 
			{
				// Unlike the XML path, every waypoint arrives at once, so numWPs equals the array
				// length.
				numWPs = maxLength = a.length();
				wp = new Waypoint[maxLength];
				for (int j = 0; j < maxLength; j++) wp[j] = new Waypoint(a.getJSONObject(j));
			}
			else maxLength = 0;	
			numTracks = 1;
			currentP = -1e7f;
			currentID = null;

			mask = 0;
			x = y = z = 0.0f;		
			theta = phi = psi = 0.0f;
			pivX = pivY = pivZ = 0.0f;
			alpha = 1.0f;
			du = dv = 0.0f;
			mat = null;
			swap = null;
			hiWpIdx = 0;
			hiWpIdxP = 0f;
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Exception on parsing JSON sequence");
			e.printStackTrace(System.out);
			throw(e);
		}
	}
	
	public static void addSequence(Attributes element) 
	{
		parsedSequence = new LeptonSequence(element);
		Lepton.MODEL.sequences.put(parsedSequence.seqID, parsedSequence);
	}

	/**
	 * Parses a JSON sequence from the UI script. A duplicate ID is reported to the web console,
	 * and the new sequence then replaces the old one in the map; exceptions are only printed.
	 */
	public static void addSequenceFromUI(String ss) 
	{
		try 
		{
			//	Parse JSON the sequence description from the UI script.
			JSONObject jo = new JSONObject(ss);
			
			//	Create a sequence
			LeptonSequence s = new LeptonSequence(jo);

			//	Check if a sequence with the same ID already exists.
			if (Lepton.MODEL.sequences.get(s.seqID) != null) 
			{
				ss = "console.error(" + JSONObject.quote("addSequence: sequence " + s.seqID + " redefined") + ")";
				UI.execute(ss);
			}
			if (s != null) 
			{
				Lepton.MODEL.sequences.put(s.seqID, s);
				Log.d(TAG, "Sequence added " + s.seqID);
			}
		} 
		catch( Exception e) 
		{				
			e.printStackTrace(System.out);			
		}
	}

	/**
	 * Appends a waypoint to the sequence from the last addSequence call. Once the declared length
	 * is reached, a further waypoint overruns the array.
	 */
	public static void addWaypoint(Attributes element) 
	{
		parsedWaypoint = new Waypoint(element);
		parsedSequence.wp[parsedSequence.length++] = parsedWaypoint;
		parsedSequence.numWPs = parsedSequence.length;
		// A waypoint with a UV offset sets noFakeAlphas on the target object, but only if that
		// object is already registered.
		if ((parsedWaypoint.du != 0 || parsedWaypoint.dv != 0) && parsedSequence.objectID != null) 
		{
			LeptonObject obj = Lepton.MODEL.objects.get(parsedSequence.objectID);
			if (obj != null) 
			{
				obj.noFakeAlphas = true;
			}
		}
	}

	/**
	 * Requires floatArray to hold maxLength pairs. For example, floats {0, 5, 1, 7} with maxLength
	 * 2 yield waypoints built from (0, 5) and (1, 7).
	 */
	public void createWaypoints()
	{
		float[] v = floatArray.floats;
		for (int j = 0; j < maxLength; j++) wp[j] = new Waypoint(this, v[j*2], v[j*2+1]);
		numWPs = length = maxLength;
	}
	
	/**
	 * Attaches a filter material to the most recently parsed waypoint.
	 */
	public static void addFilter(Attributes element) 
	{
		parsedWaypoint.filterMaterial = new FilterMaterial(element);
	}

	public static void setSequenceID(String seqID, String WpID) 
	{
		LeptonSequence s = Lepton.MODEL.sequences.get(seqID);
		if (s == null) System.err.println("Invalid sequence name in setSequenceID: " + seqID); else 
			s.setCurrentID(WpID);
	}

	/**
	 * Jumps to the first waypoint whose ID matches, setting p to that waypoint's p with no
	 * interpolation, and does the same for each companion track. Returns false when no ID matches
	 * or the list is empty.
	 */
	public boolean setCurrentID(String WpID) 
	{
		boolean found = false;
		if (numWPs == 0) return found;
		for (int j = 0; j < numWPs; j++) {
			if (wp[j].wpID != null && wp[j].wpID.equals(WpID)) {
				setCurrentWP(j, j, wp[j].p);
				found = true;

				//	Set the waypoint the same for all tracks. (Timing is controlled by each track separately.)
				if (numTracks > 1) {
					for (int k = 1; k < numTracks; k++) {

						//	Find a reference to the track object.
						
						if (track[k] == null) {
							String trackID = seqID + "_Track_" + k;
							track[k] = Lepton.MODEL.sequences.get(trackID);
						}
						track[k].setCurrentWP(j, j, wp[j].p);
					}
				}
				break;
			}
		}
		return found;
	}

	/**
	 * Accepts a comma-separated list of sequence IDs, all set to the same p. An unknown ID stops
	 * processing of the remaining IDs, while an unparsable P only skips the current one.
	 */
	public static void setSequenceP(String seqID, String P) 
	{
		String[] sID = seqID.split(",");
		for (int j = 0; j < sID.length; j++) 
		{
			String s = sID[j];
			
			LeptonSequence seq = Lepton.MODEL.sequences.get(s);
			
			if (seq == null) 
			{
				System.err.println("Invalid sequence name in setSequenceP: " + s);
				break;
			}
			else
			{
				try
				{
					float p = Float.parseFloat(P);
					seq.setCurrentP(p);
				}
				catch (Exception e) 
				{
					System.err.println("Invalid parameter P=" + P + " in setSequenceP(" + s + ")");
					continue;
				}
			}
		}
	}	

	/**
	 * Halves the range [bMin, bMax] until p hits a waypoint exactly or the midpoint equals bMin,
	 * and returns the lower index. For waypoints at p 0, 10, 20, p = 5 and range 0..2: mid is 1, 5
	 * < 10 so bMax becomes 1, the next mid 0 equals bMin, and the result is 0.
	 */
	private int binarySearch(int bMin, int bMax, Waypoint[] wp, float p) 
	{
		int wpIndex;
		while (true) 
		{
			wpIndex = (bMin + bMax) / 2;
			if (wpIndex == bMin || p == wp[wpIndex].p) break;
			if (p > wp[wpIndex].p) bMin = wpIndex;
			else bMax = wpIndex;
			if (bMax <= bMin) break;
		}
		return wpIndex;
	}	

	public boolean setCurrentP(float p) 
	{
		boolean matchesWP = false;
		
		if (numWPs == 0) return false;
		int wpIndex;
		
		// The scan resumes from the cached index only when p did not decrease; otherwise it
		// restarts from the first waypoint.
		if (p >= hiWpIdxP) wpIndex = hiWpIdx; 
		else wpIndex = 0;
		// Stops at the first waypoint whose p is not below the requested p.
		for (; wpIndex < numWPs && p > wp[wpIndex].p; wpIndex++);

		hiWpIdx = wpIndex;
		hiWpIdxP = p;
	
		// p at or before the first waypoint, past the last, or exactly on one counts as a match,
		// so values are held rather than extrapolated. With waypoints at 0, 10, 20, p = 15 stops
		// at index 2 and gives the pair (1, 2), while p = 25 runs to 3, is clamped to 2 and
		// matches it.
		if (wpIndex == 0 || wpIndex >= numWPs || wp[wpIndex].p == p) matchesWP = true;

		if (wpIndex >= numWPs) wpIndex = numWPs - 1;
		
		int wpIndex2;
		
		if (matchesWP) wpIndex2 = wpIndex; else wpIndex2 = wpIndex - 1;
		setCurrentWP(wpIndex2, wpIndex, p);

		//	Set the timestamp (parameter p) the same for all tracks. For now we make the same p value for the complex sequence and all its tracks.
		if (numTracks > 1) {
			for (int k = 1; k < numTracks; k++) {

				//	Find a reference to the track object
				
				if (track[k] == null) {
					String trackID = seqID + "_Track_" + k;
					track[k] = Lepton.MODEL.sequences.get(trackID);
					if (track[k] != null) Log.d(TAG, "Sequence track " + trackID + " found");
				}
				if (track[k] != null) track[k].setCurrentP(p);
			}
		}
		return true;
	}




	/**
	 * Copies the fields that wp[wpIndex].mask selects from that waypoint. When the two waypoints
	 * differ in p, it then adds dp times the difference to the second, where dp is the fraction of
	 * the way from the first p to the second. For p = 15 between p = 10 and 20 with x values 4 and
	 * 8, dp = 0.5 and x = 6. The state is then applied to the object.
	 */
	public boolean setCurrentWP(int wpIndex, int wpIndex2, float p) 
	{
		float dp;
		
		// Equal p values count as a match, which also keeps the dp division from dividing by zero.
		boolean matchesWP = wpIndex == wpIndex2 || wp[wpIndex].p == wp[wpIndex2].p;

		if (matchesWP) 
			currentID = wp[wpIndex].wpID; 
		else 
			currentID = null;

		currentP = p;
		// Only the lower waypoint's mask decides which fields change.
		int msk = mask = wp[wpIndex].mask;
		
		if (Lepton.MODEL.COLLADA && (msk & WP_COLLADA) != 0) 
		{
			targetName = wp[wpIndex].targetName;
			valueID = wp[wpIndex].valueID;
			for (int k = 0; k < wp[wpIndex].value.length; k++) value[k] = wp[wpIndex].value[k];
		}
		if ((msk & WP_POSITION) != 0) {x = wp[wpIndex].x; y = wp[wpIndex].y; z = wp[wpIndex].z;}
		if ((msk & WP_ORIENTATION) != 0) {theta = wp[wpIndex].theta; phi = wp[wpIndex].phi; psi = wp[wpIndex].psi;}
		if ((msk & WP_PIVOT) != 0) {pivX = wp[wpIndex].pivX; pivY = wp[wpIndex].pivY; pivZ = wp[wpIndex].pivZ;}
		if ((msk & WP_UVOFFSET) != 0) {du = wp[wpIndex].du; dv = wp[wpIndex].dv;}
		if ((msk & WP_ALPHA) != 0) alpha = wp[wpIndex].alpha;
		if ((msk & WP_SWAP_MAT) != 0) 
		{
			this.mat = wp[wpIndex].mat;
			this.swap = wp[wpIndex].swap;

			//	Change texture of the material.
			if (this.mat != null && this.swap != null) 
			{
				LeptonMaterial m = Lepton.MODEL.materialsByName.get(this.mat);
				if (m != null) 
				{
					//	*** This is only for change of textures ***
					m.setSwap(this.swap);
				}
				else
				{
					Log.e(TAG, "Material " + this.mat + " used in sequence not found");
				}
			}
		}

		if ((msk & WP_FILTER_MAT) != 0) 
		{
			
			// The working filter material is created once and reused for later waypoints.
			if (currentFilterMaterial == null)
			{
				currentFilterMaterial = new FilterMaterial(null);
			}
			FilterMaterial fm = wp[wpIndex].filterMaterial;
			fm.copyTo(currentFilterMaterial, true);
			currentFilterMaterial.apply();
		}
		
		if (!matchesWP) {
			dp = (currentP - wp[wpIndex].p)/(wp[wpIndex2].p - wp[wpIndex].p);
			
			if (Lepton.MODEL.COLLADA && (msk & WP_COLLADA) != 0) {
				for (int k = 0; k < wp[wpIndex].value.length; k++) {
					value[k] += (wp[wpIndex2].value[k] - wp[wpIndex].value[k])*dp;
				}
			}
			
			if ((msk & WP_POSITION) != 0) 
			{
				x +=     dp*(wp[wpIndex2].x  - wp[wpIndex].x);
				y +=     dp*(wp[wpIndex2].y  - wp[wpIndex].y);
				z +=     dp*(wp[wpIndex2].z  - wp[wpIndex].z);
			}
			if ((msk & WP_UVOFFSET) != 0) 
			{
				du += dp*(wp[wpIndex2].du - wp[wpIndex].du);
				dv += dp*(wp[wpIndex2].dv - wp[wpIndex].dv);
			}
			
			if ((msk & WP_ORIENTATION) != 0) {	//	Single-axis changes are interpolated linearly, others by the minimal angle.
				
				float dTh = wp[wpIndex2].theta - wp[wpIndex].theta;
				float dPh = wp[wpIndex2].phi   - wp[wpIndex].phi;
				float dPs = wp[wpIndex2].psi   - wp[wpIndex].psi;
				
				if (dPh == 0.0f && dPs == 0.0f) theta += dp*dTh; 
				else if (dTh == 0.0f && dPs == 0.0f) phi += dp*dPh;
				else if (dTh == 0.0f && dPh == 0.0f) psi += dp*dPs;
				else 
				{
					// Theta is negated going into the minimal-angle interpolation and negated back
					// on the way out.
					LeptonView.CAMERA.interpolateByMinAngle(out, -wp[wpIndex].theta, wp[wpIndex].phi, wp[wpIndex].psi,
						-wp[wpIndex2].theta, wp[wpIndex2].phi, wp[wpIndex2].psi, dp);
					theta = -out.th; phi = out.ph; psi = out.ps;
				}
			}
		
			if ((msk & WP_PIVOT) != 0) {
				pivX += dp*(wp[wpIndex2].pivX - wp[wpIndex].pivX);
				pivY += dp*(wp[wpIndex2].pivY - wp[wpIndex].pivY);
				pivZ += dp*(wp[wpIndex2].pivZ - wp[wpIndex].pivZ);
			}
			if ((msk & WP_ALPHA) != 0) alpha += dp*(wp[wpIndex2].alpha - wp[wpIndex].alpha);
			if ((msk & WP_FILTER_MAT) != 0) 
			{
				if (currentFilterMaterial == null)
				{
					currentFilterMaterial = new FilterMaterial(null);
				}
				currentFilterMaterial.interpolate(dp, wp[wpIndex].filterMaterial, wp[wpIndex2].filterMaterial);
				currentFilterMaterial.apply();
			}
		}
		applyState();
		return true;
	}

	
	/**
	 * Writes the current state to the object, which is looked up by ID on first use. Also
	 * publishes the current waypoint ID, or an empty string between waypoints, as a UI global
	 * named after the sequence.
	 */
	private void applyState()
	{
		if (object == null && objectID != null) object = Lepton.MODEL.objects.get(objectID);
		if (object == null) {
			if (!NO_OBJECT_ERROR) Log.e(TAG, "No object reference in sequence " + seqID);
			NO_OBJECT_ERROR = true;
		}
		else {
			if (currentID != null) UI.setGlobalVar(seqID, currentID, false); else UI.setGlobalVar(seqID, "", false);
			if (idp == null) idp = seqID + "_p";
			int msk = mask;
			
			if (Lepton.MODEL.COLLADA && (msk & WP_COLLADA) != 0 && object.transforms != null) 
			{
				// The COLLADA transform is resolved once by matching its sid to targetName.
				// valueID X, Y, Z and ANGLE select one component at index 0 to 3, while a single
				// space selects three components starting at 0.
				if (target == null) {
					
					//	Find the corresponding transform.
					
					ArrayList<ColladaTransform> tran = object.transforms;
					
					for (int j = 0; j < tran.size(); j++) {
						ColladaTransform tr = tran.get(j);
						if (tr.sid.equals(targetName)) {
							target = tr;
							targetCount = 1;
							if (valueID.equals("X")) targetIndex = 0; else
							if (valueID.equals("Y")) targetIndex = 1; else
							if (valueID.equals("Z")) targetIndex = 2; else
							if (valueID.equals("ANGLE")) targetIndex = 3; else 
							if (valueID.equals(" ")) {
								targetIndex = 0;
								targetCount = 3;
							}
							else Log.e(TAG, "***** Error: Invalid value ID " + valueID + " in the sequence " + seqID);
							object.dirty = true;
							break;
						}
					}
				}
				// A missing scale transform is created as an identity scale and added to the
				// object, so later frames find it through the cached target.
				if (target == null && targetName.equals("scale")) 
				{
					//	No scale transform has been found in the object.
					ColladaTransform tran;
					tran = new ColladaTransform("scale");
					tran.sid = "scale";
					tran.loadVector("1.0 1.0 1.0");
					targetCount = 1;
					if (valueID.equals("X")) targetIndex = 0; 
					else if (valueID.equals("Y")) targetIndex = 1; 
					else if (valueID.equals("Z")) targetIndex = 2; 
					else if (valueID.equals(" ")) {targetIndex = 0; targetCount = 3;}
					target = tran;
					object.transforms.add(tran);
					Log.w(TAG, "Sequence " + seqID + ". Target scale of object " + object.objID + " not found. Scale transform added");
				}
				if (target != null) {
					// The object is marked dirty only when some component actually changed.
					boolean d = false;
					for (int j = 0; j < targetCount; j++) 
					{
						d |= (target.vector[targetIndex + j] != value[j]);
						target.vector[targetIndex + j] = value[j];
					}
					if (d) object.dirty = true;
				}
				else Log.e(TAG, "***** Target " + targetName + " of object " + object.objID + " not found");
			}
			
			if ((msk & WP_POSITION) != 0) {
				object.x = x; object.y = y; object.z = z; object.dirty = true;
			}
			if ((msk & WP_PIVOT) != 0) {
				object.pivX = pivX; object.pivY = pivY; object.pivZ = pivZ; 
				object.dirty = true;
			}
			if ((msk & WP_ORIENTATION) != 0) {
				object.theta = theta; object.phi = phi; object.psi = psi; 
				object.dirty = true;
			}
			if ((msk & WP_ALPHA) != 0) {
				object.alpha = alpha;
				// Alpha within 0.05 of 0 or 1 snaps to that end.
				if (object.alpha > 0.95f) object.alpha = 1f;
				if (object.alpha < 0.05f) object.alpha = 0f;
				object.dirty = true;
			}
			// UV offset changes alone do not set the dirty flag.
			if ((msk & WP_UVOFFSET) != 0) {
				object.du = du; object.dv = dv;
			}
		}
	}
	
}
