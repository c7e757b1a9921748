/*
 * Holds one timed entry of a sequence, read from XML attributes or from a JSON object: a time, a
 * next index, a sequence and id, a wp value, a view and a script. Each constructor stores itself
 * in the static parsedAt, so XML assign elements that follow attach their variable values to the
 * entry read last. A view given inline in JSON is built and registered in Lepton.MODEL.views under
 * a generated id, and the entry refers to it by that id.
 */
package com.brivorio.android.lepton;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.Hashtable;

import org.xml.sax.Attributes;

public class LeptonAt {
	
	private static final String TAG = "Lepton";

	public float t;
	public int next;
	public String sequence;
	public String seqID;
	public float wp;
	public String view;
	public String script;
	public Hashtable<String, String> assign;  // maps variable name to value
	
	public LeptonSequence seqObject;
	public LeptonView viewObject;
	
	/**
	 * Counter for generated view ids "$$$View0", "$$$View1" and so on; this class never resets it,
	 * so the ids stay distinct across parses.
	 */
	public static int addedViewCount = 0;
	
	public LeptonAt (Attributes element) {
		
		this.t = LeptonModel.getFloatValue(element, "t", 0.0f);
		this.next = LeptonModel.getIntValue(element, "next", 0);
		this.sequence = LeptonModel.getStringValue(element, "sequence", null);
		// Spaces in the sequence name become underscores; the JSON constructor keeps the name as
		// given.
		if ( this.sequence != null ) this.sequence = this.sequence.replace( " ", "_" );
		
		this.seqID = LeptonModel.getStringValue(element, "id", null);
		
		this.wp = LeptonModel.getFloatValue(element, "wp", 0.0f);
		this.view = LeptonModel.getStringValue(element, "view", null);
		this.script = LeptonModel.getStringValue(element, "script", null);
		
		this.assign = null;

		parsedAt = this;
	}
	
	public LeptonAt (JsonReader jr) throws IOException {
		jr.beginObject();
		while (jr.hasNext())
        {
            String name = jr.nextName();
            if ( name.equals( "t" ) )
            {
               this.t = (float) jr.nextDouble();
            }
            else if ( name.equals( "next" ) )
            {
               this.next = jr.nextInt();
            }
            else if ( name.equals( "sequence" ) )
            {
               this.sequence = jr.nextString();
            }
            else if ( name.equals( "id" ) )
            {
               this.seqID = jr.nextString();
            }
            else if ( name.equals( "wp" ) )
            {
               this.wp = (float) jr.nextDouble();
            }
            else if ( name.equals( "view" ) )
            {
               // An inline object is a full view definition, while a string names an existing
               // view.
               if ( jr.peek() == JsonToken.BEGIN_OBJECT )
               {
            	   LeptonView view = new LeptonView( jr );
            	   view.viewID = "$$$View" + addedViewCount++;
            	   Lepton.MODEL.views.put(view.viewID, view);
            	   this.view = view.viewID;
               }
               else
               {
            	   this.view = jr.nextString();
               }
            }
            else if ( name.equals( "script" ) )
            {
               this.script = jr.nextString();
            }
            else
            {
               // Consume the unknown value so reading can go on, and report the name in the page
               // console; JsonReader.nextString accepts strings and numbers.
               jr.nextString();
               String command = "console.error(\"" + "addScript: invalid attribute " + escapeJS( name ) + "\")";
               UI.execute( command );
            }
         }
		this.assign = null;
		parsedAt = this;

		jr.endObject(); // consume "at" object
	}

   /**
    * Entry built most recently by either constructor; addAssign writes into it, so an entry must
    * be parsed before the first assign.
    */
   public static LeptonAt parsedAt;

   public static void addAssign (Attributes element) {
      // The table is created on first use. A repeated variable keeps only its last value, and a
      // null variable or value makes Hashtable.put throw NullPointerException.
      if ( parsedAt.assign == null ) parsedAt.assign = new Hashtable<String, String>();
      String var = LeptonModel.getStringValue(element, "variable", null);
      String value = LeptonModel.getStringValue(element, "value", null);
      parsedAt.assign.put( var, value );
   } 

   private static String escapeJS( String s ) {
      StringBuilder sb = new StringBuilder( s.length() );
      for ( int i = 0; i < s.length(); i++ ) {
         char c = s.charAt( i );
         if ( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) || c == ' ' || c == '_' || c == '-' || c == '.' ) {
            sb.append( c );
         } else {
            sb.append( String.format( "\\u%04x", (int) c ) );
         }
      }
      return sb.toString();
   }
   
}
