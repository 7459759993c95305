/*
 * Receives the outcome of an activation request, either as a status string or as an error message
 * string.
 */
package cn.gardario.common.activate;

/**
 * Callbacks of ActivateCenter, on the thread that created it. status gets the activation flag the
 * server gave ("0" activated, ...) or ActivateUtil.ACTIVATE_NO_NETWOEK; error gets the error code
 * of a missing domain, a bad answer or a failed request.
 */
public interface IActivateListener {

	void status(String status);

	void error(String errorMessage);
}
