/*
 * When a broadcast arrives and the application state is POSTERN_S_HAS_INIT, picks a DNS server
 * from the system properties and passes it to the native setdns.
 */
package com.norvavel.postern;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public class NetworkBroadcast extends BroadcastReceiver 
{
	private native int setdns(String dns);

	private String getDnsServer() 
	{
	    String dns = "8.8.8.8";
	    try 
	    {
	        Class<?>            c              = Class.forName("android.os.SystemProperties");
	        Method              get            = c.getMethod("get", String.class);
	        String              net_dns_prop[] = {"net.dns1", "net.dns2", "net.dns3", "net.dns4",};
	        for (int i = 0; i < net_dns_prop.length; i++)
	        {
	            String curr_dns = (String) get.invoke(c, net_dns_prop[i]);
	            if (curr_dns == null || ("".equals(curr_dns)) || (curr_dns.equals("240.0.0.1")))
	            {
	                continue;
	            }
	            else
	            {
	                dns = curr_dns;
	                break;
	            }
	        }
	    } 
	    catch (Exception ex) 
	    {
	        dns = "8.8.8.8";
	    }
	    String str = String.format("change system dns:%s\n", dns);
	    Log.d("Postern", str);
	    return dns;
	}
	
	public void onReceive(Context context, Intent intent)
	{
		PosternApp state = (PosternApp)context.getApplicationContext();
		if (state == null) 
		{
			Log.d("Postern", "ApplicationContext null!!!");
			return;
		}
		String str = String.format("App State:%d", state.getState());
		Log.d("Postern", str);
		if (state.getState() == PosternApp.POSTERN_S_HAS_INIT)
		{
		    setdns(getDnsServer());
		}
	}
}
