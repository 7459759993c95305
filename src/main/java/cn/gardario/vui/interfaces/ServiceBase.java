package cn.gardario.vui.interfaces;

/**
 * Marker type for the service object handed out by {@link ServiceHolder#getService()}.
 */
public interface ServiceBase {}
