package cn.gardario.vui.interfaces;

/**
 * Not used for extra service, just use it for service extends
 *
 */
public interface ExtendedService extends BaseService{}
