/*
 * OSGi activator that publishes the bundle context statically, creates the configuration manager
 * and opens a ServiceTracker for SAXParserFactory services with XMLParserServiceTracker as its
 * customizer. stop closes the tracker, destroys the container and drops the configuration.
 */
package com.ibm.pvc.internal.webcontainer;

import com.ibm.pvc.internal.webcontainer.trackers.XMLParserServiceTracker;
import com.ibm.pvc.webcontainer.service.provider.IChannelFrameworkProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class WebContainerActivator implements BundleActivator {
	protected ServiceTracker xmlParserTracker;
	/**
	 * Static so that VirtualHost and other classes can reach it through getBundleContext; only
	 * start sets it.
	 */
	public static BundleContext context;
	public WebContainerConfigMgr config;
	public IChannelFrameworkProvider provider;
	
	public void start(BundleContext bc) throws Exception {
		context = bc;
		config = new WebContainerConfigMgr(this);

		// The SAXParserFactory class is looked up once and kept in saxParserFactoryClass, so a
		// later start reuses it.
		Class cls = saxParserFactoryClass;
		if (cls == null) {
			try {
				cls = Class.forName("javax.xml.parsers.SAXParserFactory");
				saxParserFactoryClass = cls;
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		xmlParserTracker = new ServiceTracker(bc, cls.getName(),
				new XMLParserServiceTracker(this));
		xmlParserTracker.open();
		
	}
	
	public void stop(BundleContext bc) throws Exception {

		xmlParserTracker.close();
		// The container and its applications go with the bundle, so a later start builds them anew.
		if (WebContainer.getWebContainer() != null)
			WebContainer.getWebContainer().destroy();
		config = null;
	}
	
	public ServiceTracker getXmlParserTracker() {
		return xmlParserTracker;
	}
	
	public static BundleContext getBundleContext(){
		return context;
	}
	static Class saxParserFactoryClass;

}
