package com.ixvirio.offloader;

/**
 * A view of the eval models. The models call update when their data changes.
 */
public interface Modelable {
	/**
	 * @param hint which data changed: a bit mask of EvalModel.EVAL_STATUS, EVAL_SCANLIST and
	 *            EVAL_HISTORY
	 */
	void update(int hint);
}
