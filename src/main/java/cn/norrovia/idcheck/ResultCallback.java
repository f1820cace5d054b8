/*
 * Completion callback: onSuccess carries nothing, onFailure a message.
 */
package cn.norrovia.idcheck;

public interface ResultCallback {
	void onSuccess();

	void onFailure(String msg);
}
