/*
 * Makes setChanged public so other classes can flag a change before notifyObservers.
 */
package com.norbevia.indications.internal.config;

import java.util.Observable;

public class LogConfigurationObservable extends Observable {

	@Override
	public void setChanged() {
		super.setChanged();
	}

}
