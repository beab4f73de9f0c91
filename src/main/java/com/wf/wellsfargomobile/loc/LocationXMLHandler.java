/*
 * Parses a property-list style XML document into a list of string maps, one per dict element, in
 * document order. A key element's text becomes the current key, and the next string or integer
 * element's text is stored under that key in the current map. The isKey and isValue flags decide
 * which text is collected. startDocument must run before any other callback, because it creates
 * the list.
 */
package com.wf.wellsfargomobile.loc;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LocationXMLHandler extends DefaultHandler{

	private boolean isKey;
	private boolean isValue;
	private HashMap<String, String> currentBranch;
	private ArrayList<HashMap<String, String>> myLocations;
	private String currentElementData;
	private String currentKey;
	
	
	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		if(isKey || isValue){
			// A parser may deliver one element's text over several calls, so each piece is
			// appended rather than assigned.
			currentElementData += new String(ch,start,length);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void endElement(String uri, String localName, String name)throws SAXException {
		if(localName.equals("dict")){
			// An empty dict still adds an empty map to the list.
			myLocations.add(currentBranch);
		}else if(isKey) {
			//Clear newlines and spaces at beginning/end of string
			currentElementData = currentElementData.replaceAll("(\\r|\\n)", "");
			currentElementData = currentElementData.trim();
			currentKey = currentElementData;
		}else if(isValue){
			currentElementData = currentElementData.replaceAll("(\\r|\\n)", "");
			currentElementData = currentElementData.trim();
			// A repeated key in one dict overwrites the earlier value.
			currentBranch.put(currentKey,currentElementData);
		}
		// Both flags clear on every end tag, so text outside key, string and integer elements is
		// never collected.
		this.isKey = false;
		this.isValue = false;
	}
	
	public ArrayList<HashMap<String, String>> getParsedLocations(){
		// Returns null until a parse has started.
		return myLocations;
	}

	@Override
	public void startDocument() throws SAXException {
		myLocations = new ArrayList<HashMap<String, String>>();
		this.isKey = false;
		this.isValue = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
		//For branches
        if(localName.equals("dict")){
            currentBranch = new HashMap<String, String>();
        //For keys
        }else if( localName.equals("key")){
            isKey = true;
            currentElementData = "";
        //For values
        }else if(localName.equals("string") || localName.equals("integer")){
            isValue = true;
            currentElementData = "";
        }
	}
}
