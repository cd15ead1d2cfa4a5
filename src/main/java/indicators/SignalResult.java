/*
 * Holds the outcome of one signal engine check: the response, its result text and its inputs. Only
 * the response can be replaced later, so the result and inputs keep their values from
 * construction.
 */
package indicators;

import com.ixrilio.interpreter.common.Input;
import com.ixrilio.interpreter.signal.SignalEngineResponse;

public class SignalResult {

	private SignalEngineResponse response;
	private String result;
	private Input[] inputs;

	public SignalResult(SignalEngineResponse response, String result, Input[] inputs) {

		this.response = response;
		this.result = result;
		this.inputs = inputs;

		return;
	}

	public Input[] getInputs() {
		return inputs;
	}

	public String getResult() {
		return result;
	}

	public SignalEngineResponse getResponse() {
		return response;
	}

	public void setResponse(SignalEngineResponse response) {
		this.response = response;
	}

}
