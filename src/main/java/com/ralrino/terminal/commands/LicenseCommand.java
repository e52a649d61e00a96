/*
 * Answers license requests from the client: a check action validates the user's key against a
 * remote license server, and a url action returns the set of purchase, verification, guide and
 * payment links. process builds one Response, routes on the request's action and always sends it
 * in the finally block, so an exception from either branch still reaches the client as an error
 * field. check combines a local license4j check (isValid) with an encrypted HTTP round trip to the
 * server. getHardwareId supplies the machine identifier, cached in a static field that every
 * instance shares.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.Settings;
import com.ralrino.terminal.Context;
import com.ralrino.tools.CryptUtil;
import com.license4j.HardwareID;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.text.MessageFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class LicenseCommand extends Command {
	public static final String CHECK_ACTION = "check";
	public static final String URL_ACTION = "url";

	public static final String PRO_URL = "proUrl";
	public static final String PREMIUM_URL = "premiumUrl";
	public static final String VERIFY_URL = "verifyUrl";
	public static final String PRO_RETURN_URL = "proReturnUrl";
	public static final String GUIDE_URL = "guideUrl";
	public static final String PAY_URL = "payUrl";
	public static final String PAY_SELLER = "paySeller";

	/**
	 * Key under which a timestamp nonce is sent to the server; check rejects any reply that does
	 * not echo the same value.
	 */
	private static final String RANDOM_FIELD = "time";
	private static final String VALID = "valid";
	private static final String TRIAL = "trial";
	private static final String PAY = "pay";
	private static final String HARDWARE_ID = "hardwareId";
	private static final String RECORDS_NUMBER = "recordsNumber";
	private static final String LICENSE4J_PUBLIC = "30819f300d06092a864886f45c298145270234182i064454222167384215835w4561vy2d60150XQ830861BVL893ydfhNBPUJ180610s65098869990c3480l88056y645cii7494n61s42269d4504i6192c32p892355jv972l6s4zX55256114s4v0wdjv0m0e9oqnmx4k053408l9ostfi8uy8thr1ke24d593l45563d2i5t2n790e6gs5r277pz8tc9ay4m824n75e99tw903313jm343sg80up3k0z2e5h1x8811emn5l1c443tf47625ak6qr131w432v56832w405842b002q1b29o6u913091j17ou554TIP3034663MIO657cjiqYKT78ju5080wj2vnq888w6fm87qs8py7f3b78d3lj4355f27673px9h0x151x1i8p907861791147";

	private static final Logger LOGGER = Logger.getLogger(LicenseCommand.class);
	/**
	 * Hardware id cache. It is static, so the id is computed at most once per process and shared
	 * by all instances. It stays null until getHardwareId first runs.
	 */
	private static String id;

	public LicenseCommand(Context context) {
		super(context);
	}

	@Override
	public void execute() {

	}

	@Override
	protected void process(Request request) {
		// Copies the process id, action and dialog flag from the request when they are present, so
		// the client can match this answer to its request.
		Response response = say(LICENSE_ANSWER).addFrom(request, Context.PROCESS_ID, Context.ACTION,
				Context.SHOW_DIALOG);

		String action = request.getAction();

		try {
			if (CHECK_ACTION.equals(action)) {
				// check keys; on failure send the buy url
				if (!check(request, response)) {
					// The buy link carries the email, app version and language. It is only added
					// when check returned false, whether the server said no or the call failed.
					response.add(URL_ACTION, MessageFormat.format(
							"{0}?dialog=buy&email={1}&version={2}&download=false&language={3}", Constant.PREMIUM_URL,
							request.getEmail(), Constant.APP_VERSION, request.getLanguage()));
				}
			} else if (URL_ACTION.equals(action)) {
				// The premium, pro and verify links embed the hardware id rather than the email,
				// while the pro return link uses the email. The pay link has the current time in
				// milliseconds appended as t before formatting, so it differs on every call.
				response.add(PREMIUM_URL, MessageFormat.format(
						"{0}?dialog=buy&version={1}&hardware={2}&download=false&language={3}", Constant.PREMIUM_URL,
						Constant.APP_VERSION, getHardwareId(), request.getLanguage())).add(PRO_URL, MessageFormat
						.format("{0}?dialog=buy&version={1}&hardware={2}&download=false&language={3}", Constant.PRO_URL,
								Constant.APP_VERSION, getHardwareId(), request.getLanguage()))
						.add(VERIFY_URL, MessageFormat.format(
								"{0}?dialog=verify&version={1}&hardware={2}&download=false&language={3}",
								Constant.PREMIUM_URL, Constant.APP_VERSION, getHardwareId(), request.getLanguage()))
						.add(PRO_RETURN_URL, MessageFormat.format(
								"{0}?dialog=congratulation&download=false&email={1}&language={2}", Constant.PRO_URL,
								request.getEmail(), request.getLanguage()))
						.add(GUIDE_URL, MessageFormat.format("{0}?version={1}&language={2}", Constant.GUIDE_URL,
								Constant.APP_VERSION, request.getLanguage()))
						.add(PAY_URL, MessageFormat.format("{0}?t=" + new Date().getTime(), Constant.PAY_URL))
						.add(PAY_SELLER, Constant.PAY_SELLER);
			}

		} catch (Exception e) {
			LOGGER.error(e);
			// The exception message becomes the error field, or its toString when the message is
			// null.
			response.addError(e);
		} finally {
			response.send();
		}
	}

	/**
	 * Check keys with the license server
	 */
	private boolean check(Request request, Response response) {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(Constant.LICENSE_CHECK_URL);

		JSONObject requestBody = new JSONObject();
		// The current time serves as a nonce: the server must return it unchanged in the same
		// field for the reply to count.
		long randomValue = System.currentTimeMillis();
		// The local license4j result is the fallback. It is what check returns if anything below
		// throws before the server reply is evaluated.
		boolean isValid = isValid(request.getKey(), request.getEmail(), request.getFirstName(), request.getLastName());
		
		// Connected is reported as false up front and switched to true only once the server has
		// answered, so any failure before that leaves it false.
		response.add(Context.IS_CONNECTED, false);
		try {
			// The valid flag sent here is the one the client supplied in the request, not the
			// local result computed above.
			requestBody.put(RANDOM_FIELD, randomValue).put("email", request.getEmail())
					.put(HARDWARE_ID, getHardwareId()).put("key", request.getKey()).put(VALID, request.isValid())
					.put("language", request.getLanguage());
			// The whole JSON body is encrypted with CryptUtil and the reply is decrypted the same
			// way, so both ends must share that scheme.
			post.setEntity(new StringEntity(CryptUtil.encrypt(requestBody.toString())));

			String data = IOUtils.toString(client.execute(post).getEntity().getContent());

			response.add(Context.IS_CONNECTED, true);
			
			JSONObject responseBody = new JSONObject(CryptUtil.decrypt(data));
			
			// From here validity depends only on the server: the nonce must match exactly and
			// valid must be true. The local result is discarded.
			isValid = responseBody.getLong(RANDOM_FIELD) == randomValue && responseBody.getBoolean(VALID);

			if (isValid) {
				Settings.setEmail(request.getEmail());

				// optLong yields 0 when the server omits the count, so a valid reply without it
				// stores and reports zero records.
				Long numberOfRecords = responseBody.optLong(RECORDS_NUMBER);
				Settings.setRecordsNumberThisMonth(numberOfRecords);
				response.add(RECORDS_NUMBER, numberOfRecords);
			}

			// The trial, pay and error fields are forwarded even when the key is invalid.
			if (responseBody.has(TRIAL)) {
				response.add(TRIAL, responseBody.getLong(TRIAL));
			}
			if (responseBody.has(PAY)) {
				response.add(PAY, responseBody.getLong(PAY));
			}
			if (responseBody.has("error")) {
				response.addError(responseBody.getString("error"));
			}
		} catch (Exception e) {
			LOGGER.error("Validation error", e);
			// A network, decryption or JSON failure adds this message key. It replaces any server
			// error added above, since both use the same error field.
			response.addError("#error.license.validate");
		}

		response.add(Context.IS_VALID, isValid);
		return isValid;
	}

	/**
	 * Validate keys using license4j library
	 * 
	 * @param licenseKey
	 *            key value
	 * @param email
	 *            for validate
	 * @param firstName
	 *            for validate
	 * @param lastName
	 *            for validate
	 */
	public boolean isValid(String licenseKey, String email, String firstName, String lastName) {
		// Returns true only for LICENSE_VALID. The name is matched as first and last name joined
		// by one space, so "Ann" and "Lee" give "Ann Lee".
		return LicenseValidator
				.validate(licenseKey, LICENSE4J_PUBLIC, email, firstName + " " + lastName, "ExampleVendor", 0)
				.getValidationStatus() == ValidationStatus.LICENSE_VALID;
	}

	/**
	 * Get hardware id
	 * 
	 * @return hardware id
	 */
	public String getHardwareId() {
		// The first call reads the id from the volume serial number and logs it. Later calls
		// return the cached string.
		if (id == null) {
			id = HardwareID.getHardwareIDFromVolumeSerialNumber();
			LOGGER.info("Generated hardware id: " + id);
		}
		return id;
	}

}
