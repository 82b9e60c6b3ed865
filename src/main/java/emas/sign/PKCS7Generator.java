/*
 * Produces a Base64 detached CMS SignedData over the given data, using the private key,
 * certificate and provider of one keystore entry. The content is either the text's bytes or the
 * bytes that a hex string decodes to. Call generator only after the entry holds a private key,
 * because the signer is built from it.
 */
package emas.sign;

import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collections;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Makes the detached PKCS#7 (CMS SignedData) signature of the text, or of the bytes a hex string stands for.
 */
public class PKCS7Generator {

    private String alias;
    private String data;
    private KeystoreEntry keystoreEntry;
    /**
     * When true, data is signed as text; when false, data is read as hex.
     */
    private boolean textOrFile;

    public PKCS7Generator(String alias, String data, KeystoreEntry keystoreEntry, boolean textOrFile) {
        this.alias = alias;
        this.data = data;
        this.keystoreEntry = keystoreEntry;
        this.textOrFile = textOrFile;
    }

    public String generator() throws Exception {
        // Text is converted with the platform default charset. Hex "4142" becomes the two bytes
        // 0x41 0x42, and hex with an odd number of characters makes decodeHex throw.
        byte[] content = textOrFile ? data.getBytes() : Hex.decodeHex(data.toCharArray());
        // The signer uses the keystore's own provider, so a key that lives on a token is used
        // through that token's provider.
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
                .setProvider(keystoreEntry.getProvider()).build(keystoreEntry.getPrivateKey());
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build()).build(signer, keystoreEntry.getCertificate()));
        // The signer certificate is placed in the SignedData so a verifier does not need it
        // supplied separately.
        generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(keystoreEntry.getCertificate()))));
        System.out.println("Signing with " + alias);
        // Passing false leaves the content out of the structure, so a verifier must supply the
        // original bytes again.
        return Base64.encodeBase64String(generator.generate(new CMSProcessableByteArray(content), false).getEncoded());
    }
}
