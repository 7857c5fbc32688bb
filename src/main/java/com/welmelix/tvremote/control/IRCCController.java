/*
 * Wraps one device's IRCC service and sends key codes to it through the shared control point. The
 * constructor rejects a device that lacks the service, so a constructed controller holds a
 * non-null IRCCService. PlayMacro walks a macro's actions in order, turning each key name into a
 * code through IRCCCode and sending it, with pauses between steps.
 */
package com.welmelix.tvremote.control;

import com.welmelix.tvremote.App;

import java.util.List;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceId;

public class IRCCController 
{
	private Device device = null;
	private Service IRCCService = null;
	
	/**
	 * Together with IRCCServiceId, this forms the service ID searched here and by
	 * ServiceManager.ContainIRCCService.
	 */
	public static final String IRCCServiceUrn = "schemas-sony-com";
	public static final String IRCCServiceId = "IRCC";

	public IRCCController(Device device)
	{
		this.device = device;
		if (!HasIRCCService())
		{
			throw new IllegalArgumentException("Not IRCC service available in current device.");
		}
		
		this.IRCCService = GetIRCCService();
	}
	
	public Device GetDevice()
	{
		return device;
	}
	
	public Service GetIRCCService()
	{
		return (device != null) ? device.findService(new ServiceId(IRCCServiceUrn, IRCCServiceId)):null;
	}
	
	public Boolean HasIRCCService()
	{
		// A null device yields false; otherwise the result is true only when findService returns a
		// service.
		return (device != null) ? device.findService(new ServiceId(IRCCServiceUrn, IRCCServiceId)) != null?true:false:false;
	}
	
	public ControlPoint GetControlPoint()
	{
		return App.ServiceManager.GetControlPoint();
	}
	
	public void SendIRCC(String IRCCCode)
	{
		
		if (IRCCService != null)
		{
			
			// Uses the X_SendIRCC action with its single IRCCCode input; run() is called directly,
			// so the request is made on the calling thread.
			ActionInvocation SendIRCCInvocation = new ActionInvocation(IRCCService.getAction("X_SendIRCC"));

			if (SendIRCCInvocation != null)
			{
				SendIRCCInvocation.setInput("IRCCCode", IRCCCode);
				new ActionCallback.Default(SendIRCCInvocation, GetControlPoint()).run();
			}
		}
	}
	
	public void PlayMacro(Macro macro)
	{
		List<String> Actions = macro.getActions();
		
		for (String action : Actions)
		{
			// Skips empty entries, such as the placeholder that every new Macro starts with.
			if (action != null && !action.equals(""))
			{
				// Delay entries are "DELAY_" plus a suffix; substring(6) strips the prefix, so
				// "DELAY_500MS" gives "500MS" and a 500 ms sleep, while any other suffix is
				// skipped without waiting.
				if (action.startsWith("DELAY_"))
				{
					String delay = action.substring(6);
					try
					{
						if (delay.equals("100MS"))
						{
							Thread.sleep(100);
						}
						else if (delay.equals("500MS"))
						{
							Thread.sleep(500);
						}
						else if (delay.equals("1S"))
						{
							Thread.sleep(1000);
						}
					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace();
					}
					
				}
				else
				{
					try
					{
							
						SendIRCC(IRCCCode.GetControlCode(action));
						// Each key is followed by a fixed 100 ms pause; a name that GetControlCode
						// rejects is printed and the loop moves on.
						Thread.sleep(100);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
				}
			}
		}
	}
}
