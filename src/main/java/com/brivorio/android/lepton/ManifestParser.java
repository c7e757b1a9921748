/*
 * Reads AndroidManifest.xml from the app's assets with a SAX parser and resolves the first
 * activity's android:name into a class name and a Class, both kept in static fields. The package
 * attribute of the manifest element is kept per instance and put in front of relative names, so it
 * must come before the activity. Because mainClassname is static, once any parse sets it, later
 * activities and later parsers leave both fields unchanged.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ManifestParser extends DefaultHandler {
    public static String mainClassname;
    public static Class mainClass;
    private static String TAG = "Lepton";
    
    private String pkg = "";

    public ManifestParser() {}

    /**
     * Any failure while opening or parsing is printed and not rethrown.
     */
    public void parse(Context context) {
        AssetManager assets = context.getAssets();
        InputStream is;
        try {
            is = assets.open("AndroidManifest.xml");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(is, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startDocument() {
    }
    public void endDocument() { }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if( qName.equals("manifest") ) {
            // Looks up attributes by their qualified names, including the android: prefix,
            // matching how qName is compared.
            pkg = attributes.getValue("package");
            Log.d(TAG, "ManifestParser: package=" + pkg);
        }
        if( qName.equals("activity") ) {
            // check if mainClassname already set
            if( mainClassname == null ) {
                String name = attributes.getValue("android:name");
                Log.d(TAG, "ManifestParser: name=" + name);
                if( name == null ) return;
                // A name such as ".Main" becomes package + ".Main", a bare name gets the package
                // and a dot in front, and a fully qualified name is used as it is.
                if( name.startsWith(".") ) {
                    mainClassname = pkg + name;
                } else if( name.indexOf('.') >= 0 ) {
                    mainClassname = name;
                } else {
                    mainClassname = pkg + "." + name;
                }
                Log.d(TAG, "ManifestParser: mainClassname=" + mainClassname);
                // If the class cannot be loaded, mainClassname stays set while mainClass stays
                // null, so no later activity is tried.
                try {
                    mainClass = Class.forName(mainClassname);
                    Log.d(TAG, "ManifestParser: mainClass=" + mainClass);
                } catch( ClassNotFoundException e ) {
                    e.printStackTrace();
                }
            }
        }
    }
    public void endElement(String uri, String localName, String qName) { }
}
