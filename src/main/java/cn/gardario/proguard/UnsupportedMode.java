package cn.gardario.proguard;

/**
 * A protocol whose service (or service and code) is not in the domain configuration. It keeps its
 * own service, so the unsupported reply can name it.
 */
public class UnsupportedMode extends TalkRequest {
}
