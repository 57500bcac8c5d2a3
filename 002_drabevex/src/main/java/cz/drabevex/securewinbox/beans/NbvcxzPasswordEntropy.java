package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.crypto.PasswordEntropy;
import me.gosimple.nbvcxz.scoring.Result;
import me.gosimple.nbvcxz.scoring.TimeEstimate;

/**
 * A password estimate made by the nbvcxz library. The offline crack time assumes bcrypt (cost 12)
 * hashes, the online one a throttled login.
 */
public class NbvcxzPasswordEntropy implements PasswordEntropy {

    private final Result result;

    public NbvcxzPasswordEntropy(Result result) {
        this.result = result;
    }

    @Override
    public Double getEntropy() {
        return result.getEntropy();
    }

    @Override
    public String getTimeToCrackOffline() {
        return TimeEstimate.getTimeToCrackFormatted(result, "OFFLINE_BCRYPT_12");
    }

    @Override
    public String getTimeToCrackOnline() {
        return TimeEstimate.getTimeToCrackFormatted(result, "ONLINE_THROTTLED");
    }
}
