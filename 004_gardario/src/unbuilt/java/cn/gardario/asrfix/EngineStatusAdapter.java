/*
 * Reports the recognizer's current status as a ValueProvider, reading engine.getStatus() again on
 * every getValue call.
 */
package cn.gardario.asrfix;

class EngineStatusAdapter implements ValueProvider {
	final FixRecognizer engine;

	EngineStatusAdapter(FixRecognizer recognizer) {
		engine = recognizer;
	}

	@Override
	public int getValue() {
		return engine.getStatus();
	}
}
