/*
 * Holds a fixed table from remote key names to IRCC code strings, filled once in a static block.
 * GetControlCode looks up one code by exact name and throws for any other name. GetControlKeyNames
 * lists every name, which Macro uses to build its action choices. IRCCController.SendIRCC sends
 * the returned string unchanged as the IRCCCode input.
 */
package com.welmelix.tvremote.control;

import java.util.HashMap;
import java.util.Map;

public class IRCCCode {
	
	/**
	 * Keys are the same names stored in macro actions; none starts with "DELAY_", so PlayMacro's
	 * delay-prefix test never catches a key.
	 */
	private static final Map<String, String> keySets = new HashMap<String, String>();
	
	/**
	 * Runs once when the class is first used; no shown code changes the map afterwards.
	 */
	static 
	{
		  // Names contain spaces and signs, for example "Channel +" and "Volume -", and lookups
		  // match them character for character, case included.
		  keySets.put("Digital Analog",  "AAAAAgAAAHcAAAANAw==");
		  keySets.put("AppliCast"     ,  "AAAAAgAAABoAAABvAw==");
		  keySets.put("Audio"         ,  "AAAAAQAAAAEAAAAXAw==");
		  keySets.put("Blue"          ,  "AAAAAgAAAJcAAAAkAw==");
		  keySets.put("Channel -"     ,  "AAAAAQAAAAEAAAARAw==");
		  keySets.put("Channel +"     ,  "AAAAAQAAAAEAAAAQAw==");
		  keySets.put("Confirm"       ,  "AAAAAQAAAAEAAABlAw==");
		  keySets.put("Display"       ,  "AAAAAQAAAAEAAAA6Aw==");
		  keySets.put("Down"          ,  "AAAAAQAAAAEAAAB1Aw==");
		  keySets.put("EPG"           ,  "AAAAAgAAAKQAAABbAw==");
		  keySets.put("Exit"          ,  "AAAAAQAAAAEAAABjAw==");
		  keySets.put("Forward"       ,  "AAAAAgAAAJcAAAAcAw==");
		  keySets.put("Green"         ,  "AAAAAgAAAJcAAAAmAw==");
		  keySets.put("Home"          ,  "AAAAAQAAAAEAAABgAw==");
		  keySets.put("i-Manual"      ,  "AAAAAgAAABoAAAB7Aw==");
		  keySets.put("Input"         ,  "AAAAAQAAAAEAAAAlAw==");
		  keySets.put("Internet Video",  "AAAAAgAAABoAAAB5Aw==");
		  keySets.put("Jump"          ,  "AAAAAQAAAAEAAAA7Aw==");
		  keySets.put("Left"          ,  "AAAAAQAAAAEAAAA0Aw==");
		  keySets.put("Mute"          ,  "AAAAAQAAAAEAAAAUAw==");
		  keySets.put("Next"          ,  "AAAAAgAAAJcAAAA9Aw==");
		  keySets.put("Num0"          ,  "AAAAAQAAAAEAAAAJAw==");
		  keySets.put("Num1"          ,  "AAAAAQAAAAEAAAAAAw==");
		  keySets.put("Num2"          ,  "AAAAAQAAAAEAAAABAw==");
		  keySets.put("Num3"          ,  "AAAAAQAAAAEAAAACAw==");
		  keySets.put("Num4"          ,  "AAAAAQAAAAEAAAADAw==");
		  keySets.put("Num5"          ,  "AAAAAQAAAAEAAAAEAw==");
		  keySets.put("Num6"          ,  "AAAAAQAAAAEAAAAFAw==");
		  keySets.put("Num7"          ,  "AAAAAQAAAAEAAAAGAw==");
		  keySets.put("Num8"          ,  "AAAAAQAAAAEAAAAHAw==");
		  keySets.put("Num9"          ,  "AAAAAQAAAAEAAAAIAw==");
		  keySets.put("Options"       ,  "AAAAAgAAAJcAAAA2Aw==");
		  keySets.put("PAP"           ,  "AAAAAgAAAKQAAAB3Aw==");
		  keySets.put("Pause"         ,  "AAAAAgAAAJcAAAAZAw==");
		  keySets.put("Play"          ,  "AAAAAgAAAJcAAAAaAw==");
		  keySets.put("Prev"          ,  "AAAAAgAAAJcAAAA8Aw==");
		  keySets.put("Rec"           ,  "AAAAAgAAAJcAAAAgAw==");
		  keySets.put("Red"           ,  "AAAAAgAAAJcAAAAlAw==");
		  keySets.put("Return"        ,  "AAAAAgAAAJcAAAAjAw==");
		  keySets.put("Rewind"        ,  "AAAAAgAAAJcAAAAbAw==");
		  keySets.put("Right"         ,  "AAAAAQAAAAEAAAAzAw==");
		  keySets.put("Scene Select"  ,  "AAAAAgAAABoAAAB4Aw==");
		  keySets.put("Stop"          ,  "AAAAAgAAAJcAAAAYAw==");
		  keySets.put("Sub Title"     ,  "AAAAAgAAAJcAAAAoAw==");
		  keySets.put("Sync",            "AAAAAgAAABoAAABYAw==");
		  keySets.put("Text"          ,   "AAAAAQAAAAEAAAA/Aw==");
		  keySets.put("TrackID"       ,   "AAAAAgAAABoAAAB+Aw==");
		  keySets.put("Up"            ,   "AAAAAQAAAAEAAAB0Aw==");
		  keySets.put("Volume -"      ,   "AAAAAQAAAAEAAAATAw==");
		  keySets.put("Volume +"      ,   "AAAAAQAAAAEAAAASAw==");
		  keySets.put("Wide"          ,   "AAAAAgAAAKQAAAA9Aw==");
		  keySets.put("Yellow"        ,   "AAAAAgAAAJcAAAAnAw==");
	 }
	
	/**
	 * containsKey is tested first, so an unknown name such as "volume +" with a lower-case v
	 * raises an exception instead of returning null.
	 */
	public static String GetControlCode(String KeyName)
			throws Exception
	{
		if (!keySets.containsKey(KeyName))
		{
			throw new Exception("Unknow remote control key name");
		}
		
		return keySets.get(KeyName);
	}
	
	/**
	 * The order follows the HashMap and is not alphabetical; Macro.GetActionList sorts the result
	 * before use.
	 */
	public static String[] GetControlKeyNames()
	{
		return keySets.keySet().toArray(new String[keySets.size()]);
	}
}
