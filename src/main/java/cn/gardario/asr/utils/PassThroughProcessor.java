/*
 * A TextPostProcessor that hands every chunk back unchanged and keeps no history, so no tags are
 * stripped, no punctuation is added and reset has nothing to clear.
 */
package cn.gardario.asr.utils;

public class PassThroughProcessor extends TextPostProcessor {
	public PassThroughProcessor createPassThrough() {
		return new PassThroughProcessor();
	}

    public PassThroughProcessor() {
        super();
    }

	public String process(String result) {
		return result;
	}

	public String finish(String result) {
		return result;
	}

	public void reset() {
	}

	public TextPostProcessor create() {
		return createPassThrough();
	}

	public Object clone() {
		return createPassThrough();
	}
}
