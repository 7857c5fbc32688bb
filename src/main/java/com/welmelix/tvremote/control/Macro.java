/*
 * A serializable macro holding an index, a title and an ordered list of action strings that
 * IRCCController.PlayMacro replays. Each action is either a "DELAY_" entry or a key name from
 * IRCCCode, the same choices that GetActionList offers.
 */
package com.welmelix.tvremote.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Macro implements Serializable {

	   private static final long serialVersionUID = 1L;

	   private int index;
	   private String title;
	   private List<String> actions = null;

	   public Macro(int index, String title)
	   {
		   this.setIndex(index);
		   this.setTitle(title);
		   
		   this.actions =  new ArrayList<String>();
		   
		   // A new macro starts with one empty action, which PlayMacro skips, so the list is never
		   // empty at creation.
		   this.actions.add("");
	   }
	   
	   public Macro(int index)
	   {
		   this(index, "");
	   }

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<String> getActions() {
		return this.actions;
	}
	
	public void addAction(String action)
	{
		this.actions.add(action);
	}
	
	/**
	 * The index-based edits follow List rules and throw IndexOutOfBoundsException outside the
	 * current range.
	 */
	public void addAction(int index, String action)
	{
		this.actions.add(index, action);
	}
	
	public void updateAction(int index, String action)
	{
		this.actions.set(index, action);
	}
	  
	public void removeAction(int index)
	{
		this.actions.remove(index);
	}
	
	/**
	 * Clears and refills the existing list instead of replacing it; when called from copy, this
	 * also drops the new macro's empty placeholder.
	 */
	private void setActions(List<String> newActions)
	{
		this.actions.clear();
		this.actions.addAll(newActions);
	}
	
	/**
	 * The new macro keeps its own ArrayList, so edits to the copy's actions leave this macro
	 * unchanged.
	 */
	public Macro copy()
	{
		Macro macro = new Macro(this.getIndex(), this.getTitle());
		macro.setActions(this.getActions());
		
		return macro;
	}
	
	/**
	 * Puts the three delays first in fixed order, followed by the key names sorted alphabetically.
	 */
	public static String[] GetActionList()
	{
		List<String> actionList = new ArrayList<String>();
		actionList.add("DELAY_100MS");
		actionList.add("DELAY_500MS");
		actionList.add("DELAY_1S");
		
		String [] keyActions = IRCCCode.GetControlKeyNames();
		Arrays.sort(keyActions);
		
		actionList.addAll(Arrays.asList(keyActions));

		return actionList.toArray(new String[actionList.size()]);
	}

	/**
	 * Prepends a blank choice that matches the empty placeholder action a new macro holds.
	 */
	public static String[] GetActionListWithEmpty()
	{
		List<String> actionList = new ArrayList<String>();
		actionList.add(0,"");
		actionList.addAll(Arrays.asList(GetActionList()));
		
		return actionList.toArray(new String[actionList.size()]);
	}
}
