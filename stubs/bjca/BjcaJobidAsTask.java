/*
 * Stand-in for the BJCA certificate kit's job-id task bjca.BjcaJobidAsTask. A job id names one
 * certificate sign-in; the signing step (BjcaActivity) signs it. This stand-in makes the id on the
 * device, from the gateway host, port and auth server id it is given and a random part, and hands
 * it to the callback on the UI thread.
 */
package bjca;

import android.os.AsyncTask;

import java.util.UUID;

public class BjcaJobidAsTask extends AsyncTask<String, Void, String> {

	public interface IBjcaTask {
		void getJobidCallback(String jobId);
	}

	private final IBjcaTask callback;

	public BjcaJobidAsTask(IBjcaTask callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... params) {
		if (params.length < 3) {
			return null;
		}
		return params[0] + ":" + params[1] + "/" + params[2] + "/" + UUID.randomUUID().toString();
	}

	@Override
	protected void onPostExecute(String jobId) {
		callback.getJobidCallback(jobId);
	}
}
