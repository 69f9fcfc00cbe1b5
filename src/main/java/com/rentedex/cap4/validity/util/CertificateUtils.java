/*
 * Reads X.509 certificates from files, writes them back in DER form, and checks signatures against
 * a certificate's public key. All methods are static, and the private constructor stops instances.
 * Problems from the security API surface as GeneralSecurityException, and file problems as
 * IOException.
 */
package com.rentedex.cap4.validity.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;

/**
 * 证书工具：读写X.509证书文件，用证书中的公钥验证签名
 */
public class CertificateUtils {

    private static final String CERT_TYPE = "X.509";

    private CertificateUtils() {
    }

    /**
     * 从文件读取证书（DER或PEM）
     */
    public static X509Certificate readCertKeyFromFile(String path) throws IOException, GeneralSecurityException {
        // The stream is closed in finally even when parsing fails. generateCertificate reads only
        // the first certificate in the file.
        InputStream in = new FileInputStream(path);
        try {
            CertificateFactory factory = CertificateFactory.getInstance(CERT_TYPE);
            return (X509Certificate) factory.generateCertificate(in);
        } finally {
            in.close();
        }
    }

    /**
     * 把证书写入文件（DER编码），上级目录不存在时创建
     */
    public static void writeCertKeyToFile(X509Certificate certificate, String path) throws IOException, GeneralSecurityException {
        FileUtils.writeByteArrayToFile(new File(path), certificate.getEncoded());
    }

    /**
     * 用证书的公钥、按证书的签名算法验证签名
     * @param data 原文
     * @param sign 签名
     */
    public static boolean verifySign(byte[] data, byte[] sign, X509Certificate certificate) throws GeneralSecurityException {
        // Null inputs return false without touching the security API.
        if (data == null || sign == null || certificate == null) {
            return false;
        }
        // An expired or not-yet-valid certificate throws instead of returning false, so callers
        // must handle both outcomes.
        certificate.checkValidity();
        Signature signature = Signature.getInstance(certificate.getSigAlgName());
        signature.initVerify(certificate.getPublicKey());
        signature.update(data);
        return signature.verify(sign);
    }
}
