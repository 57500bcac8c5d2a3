/*
 * Serves Google Authenticator enrollment for the current user. POST stores a new random secret
 * through the user service. GET renders a QR code PNG from that stored secret, the user's mail and
 * the configured issuer. OPTIONS returns the issuer and user as JSON so they can be entered in the
 * app by hand. GET only works after a secret has been stored, because a blank secret is rejected.
 */
package cz.drabevex.securewinbox.server.resources;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.server.security.GoogleAuthenticator;
import cz.drabevex.securewinbox.services.UserContext;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Resource;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Generates QR code for Google Authenticator.
 */
@Component
@Scope("prototype")
public class RegisterGoogleAuthQRResource extends APIResourceBase
{
	/**
	 * Width and height in pixels passed to the QR encoder, so the PNG is square.
	 */
	private static final int IMAGE_SIZE	= 320;

	@Resource
	private Config config;

	@Get
	public Representation getQRCode() throws WriterException, AppException
	{
		final User currentUser = currentUser();
		final String secretKey = currentUser.getAuthSecretKey();
		// With no stored secret there is nothing to encode, so the request fails as a validation
		// error instead of producing a QR code for an empty key.
		if (ValueUtil.isBlank(secretKey)) {
			throw new AppValidationException("Missing user auth secret");
		}

		String barCode = GoogleAuthenticator.getGoogleAuthenticatorBarCode(secretKey,
				currentUser.getMail(), config.get("googleAuthIssuer"));

		MultiFormatWriter writer = new MultiFormatWriter();
		// Encoding runs here, so a WriterException is thrown from this method before any response
		// bytes exist; only the PNG serialisation is deferred to write.
		BitMatrix matrix = writer.encode(barCode, BarcodeFormat.QR_CODE, IMAGE_SIZE, IMAGE_SIZE);

		return new OutputRepresentation(MediaType.IMAGE_PNG) {
			@Override
			public void write(OutputStream outputStream) throws IOException {
				// Runs when Restlet streams the response body and uses the matrix captured from
				// the enclosing method.
				MatrixToImageWriter.writeToStream(matrix, "png", outputStream);
			}
		};
	}

	/**
	 * Returns parameters for Google Authenticator mobile app:
	 * <ul>
	 *     <li>user</li>
	 *     <li>issuer</li>
	 * </ul>
	 *
	 * @return parameters
	 */
	@Options
	public Representation getParams()
	{
		User currentUser = currentUser();
		final String issuer = config.get("googleAuthIssuer");

		putResult("issuer", issuer);
		putResult("user", currentUser.getMail());

		return jsonResult();
	}

	/**
	 * Requests new Google Authenticator secret for current user.
	 *
	 * @return result
	 */
	@Post
	public Representation createSecret() {
		User currentUser = UserContext.currentUser();
		// A new random secret is generated on every POST and handed to the user service, so a GET
		// after this encodes the new value.
		final String secretKey = GoogleAuthenticator.getRandomSecretKey();
		userService.updateAuthSecret(currentUser, secretKey);
		// Nothing is put into the result here; the JSON carries only what the base class
		// collected.
		return jsonResult();
	}
}
