// Stand-in for the host platform's encrypter factory: one plain reversible encoder.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncrypterFactory {
    public static Encrypter getEncrypter() {
        return new Encrypter() {
            @Override
            public String encode(String text) {
                return text == null ? null : "enc:" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public String decode(String text) {
                return text == null || !text.startsWith("enc:") ? text
                    : new String(Base64.getDecoder().decode(text.substring(4)), StandardCharsets.UTF_8);
            }
        };
    }
}
