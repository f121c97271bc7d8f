package com.zensara.model.statistic;

/**
 * Told when a statistic model has finished loading.
 */
public interface StatisticLoadListener {
	/**
	 * The meaning of error's values is set by the model that calls this.
	 */
	public void onLoadFinished(int error);
}
