/*
 * Turns a received broadcast Intent into an XML text and hands it to the owning
 * PBroadcastReceaver. The constructor stores the owner and a map of field descriptors. onReceive
 * reads each described extra according to the descriptor's type code and Base64-encodes its value.
 * It then builds an action element named by the owner, with a category child and a fields child
 * holding one field element per descriptor. The serialized string goes to the owner's sendData,
 * and any failure along the way is only logged.
 */
package com.e1c.piodevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.e1c.player.PBase64;
import com.e1c.player.PLogger;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PBroadcastReceaverWraper extends BroadcastReceiver
{	
	private PBroadcastReceaver m_Owner = null;
	/**
	 * The constructor stores the caller's map object itself, so entries the caller changes later
	 * show up in later broadcasts.
	 */
	private HashMap<String, PBroadcastReceaverDataField> m_DataFields = new HashMap<String, PBroadcastReceaverDataField>();
	// -----------------------------------------------------------------------------
	PBroadcastReceaverWraper(	PBroadcastReceaver owner, 
								HashMap<String, PBroadcastReceaverDataField> intentData){
		PLogger.write("PBroadcastReceaverWraper: <init> start");
		m_Owner = owner;
		m_DataFields = intentData;		
		PLogger.write("PBroadcastReceaverWraper: <init> end");
	}
	// -----------------------------------------------------------------------------
	private static String stringsJoin(String separatorString, List<String> stringList)
	{
	    if ((stringList == null) || (stringList.size()  <= 0))
	        return "";
	    StringBuilder joinedString = new StringBuilder();
	    for (int i=0; i<stringList.size(); i++)
	    {
	        joinedString.append(stringList.get(i));	        
	        if (i != stringList.size()-1)
	        	joinedString.append(separatorString);	        
	    }
	    return joinedString.toString();
	}
	// -----------------------------------------------------------------------------
	public void onReceive(Context context, Intent intent) {
		PLogger.write("PBroadcastReceaverWraper: onReceive start");
		PLogger.write("Context: " + context.toString());
		PLogger.write("intent: " + intent.toString());
		// Without an owner or at least one field descriptor, the broadcast is dropped and nothing
		// is sent.
		if ((m_Owner == null) || (m_DataFields == null) || (m_DataFields.size() == 0))
		{
			PLogger.write("PBroadcastReceaverWraper: not initialized properly");
			return;
		}
		
		String actionName = m_Owner.actionName();
		String actionCategoryName = m_Owner.actionCategoryName();
		
		try 
		{
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document xmlDocument = docBuilder.newDocument();			
			Element xmlRoot = xmlDocument.createElement("action");
			xmlDocument.appendChild(xmlRoot);
			Attr attr=xmlDocument.createAttribute("name");
			attr.setValue(actionName);
			xmlRoot.setAttributeNode(attr);
			// --------------------
			Element xmlCategory = xmlDocument.createElement("category");
			xmlRoot.appendChild(xmlCategory);
			Attr attrCategory=xmlDocument.createAttribute("name");
			attrCategory.setValue(actionCategoryName);
			xmlCategory.setAttributeNode(attrCategory);
			// --------------------
			
			Element xmlFields = xmlDocument.createElement("fields");
			xmlRoot.appendChild(xmlFields);
			
		      // Fields are visited in HashMap order, so their order in the XML need not match the
		      // order they were added.
		      Iterator<HashMap.Entry<String, PBroadcastReceaverDataField>> itr = m_DataFields.entrySet().iterator(); 
		         
		      while(itr.hasNext()) 
		      { 
		    	  HashMap.Entry<String, PBroadcastReceaverDataField> entry = itr.next(); 
		    	  PBroadcastReceaverDataField fieldItem = entry.getValue();
		    	  Element xmlField = xmlDocument.createElement("field");
		    	  xmlFields.appendChild(xmlField);
		    	  
		    	  Attr attrKey = xmlDocument.createAttribute("key");		    	   
		    	  attrKey.setValue(fieldItem.name());
		    	  xmlField.setAttributeNode(attrKey);
		    	  
		    	  byte[] bArrayValue = new byte[0];
		    	  String 	sValue = "";
		    	  // Any type code other than these three leaves both values empty, so that field
		    	  // gets an empty value attribute.
		    	  switch (fieldItem.type()) {
		    	  	case 65538: // byte array
		    	  		bArrayValue = intent.getByteArrayExtra(fieldItem.name());
		    	  		break;
		    	  	case 65539: // char array
		    	  		char[] charValue = intent.getCharArrayExtra(fieldItem.name());
		    	  		sValue = charValue != null ? new String(charValue) : null;
		    	  		break;
		    	  	case 9: // string
		    	  		sValue = intent.getStringExtra(fieldItem.name());
		    	  		break;
		    	  }
		    	  // An extra that the intent lacks gives an empty value.
		    	  if (bArrayValue == null) bArrayValue = new byte[0];
		    	  if (sValue == null) sValue = "";
		  	    
				   	    Attr attrValue=xmlDocument.createAttribute("value");
				   	    
						// A non-empty string wins over byte data, and it is UTF-8 encoded before
						// Base64 so that any character survives inside the attribute, e.g. "é"
						// becomes the two bytes C3 A9.
						if (sValue.length() > 0){
							byte[] bytes = sValue.getBytes(Charset.forName("UTF-8"));
						    sValue= PBase64.encodeToString(bytes, /*addNull =*/false);
						}
						else if (bArrayValue.length > 0){
							sValue= PBase64.encodeToString(bArrayValue, /*addNull =*/false);
						}
						attrValue.setValue(sValue);
				   	    xmlField.setAttributeNode(attrValue);
		    	  
		      }
		   
		    DOMSource domSource = new DOMSource(xmlDocument);
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    StringWriter sw = new StringWriter();
		    StreamResult sr = new StreamResult(sw);
		    transformer.transform(domSource, sr);
		   
            String xmlString = sw.getBuffer().toString();
            PLogger.write("data: " + xmlString);
            
            // The owner is called only after the whole document is serialized; an exception at any
            // earlier step skips this call.
            m_Owner.sendData(xmlString);
            
		} catch (Exception e) {
			PLogger.write("Exeption: " + e.toString());
		}  		
	}

}
