/*
 * Holds process-wide state in one eagerly created instance: a string attribute map and the list of
 * registered clients, kept unique by slot id. Client threads add and remove entries while the
 * web-socket callback iterates the list, so the list is copy-on-write and add/remove are
 * synchronized.
 */
package com.dalritor.monitor;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Context {

	private List<UmtClient> clients = new CopyOnWriteArrayList<UmtClient>();
	private Map<String, String> attributes = new Hashtable<String, String>();

	private static Context instance = new Context();

	private Context() {

	}

	public static Context getInstance() {
		return instance;
	}

	//generic utility methods
	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * A client whose slot id is already listed is not added, so the first registration for a slot
	 * wins.
	 */
	public synchronized void addUmtClient(UmtClient uc) {
		System.out.println("adding slot:" + uc.getSlotId());
		boolean found = false;
		
		for (UmtClient c : clients) {
			if (c.getSlotId().equals(uc.getSlotId())) {
				found = true;
				break;
			}
		}

		if (!found) {
			clients.add(uc);
		}
		
		System.out.println("clients length:" + clients.size());
	}

	public synchronized boolean removeUmtClient(UmtClient uc) {

		System.out.println("removing slot:" + uc.getSlotId());
		boolean found = false;
		
		for (UmtClient c : clients) {
			if (c.getSlotId().equals(uc.getSlotId())) {
				found = true;
				break;
			}
		}

		// The slot-id scan only gates removal; remove then decides by list membership of uc, and
		// its result is what gets returned.
		if (found) {
			found = clients.remove(uc);
		}
		
		System.out.println("clients length:" + clients.size());
		return found;
	}

	/**
	 * Returns the live list, not a copy; iterating it sees a snapshot taken when the iteration
	 * starts.
	 */
	public List<UmtClient> getUmtClients() {
		return clients;
	}
}
