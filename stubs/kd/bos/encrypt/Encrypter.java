// Stand-in for the host platform's field encrypter: encode/decode of a stored value (reversible Base64 text here, no key).
package kd.bos.encrypt;

public interface Encrypter {
    String encode(String text);

    String decode(String text);
}
