/*
 * Signs data through an external signer component: generic data through WebsignerApplet or a PDF
 * through WebsignerAppletPdf. Each method reads its settings from a Properties object and passes
 * them to the component's open call. It then reads the component's final status and certificate
 * details and builds a newline-separated text reply. The reply is also kept in the response field,
 * so each call overwrites the previous one.
 */
package org.dalvetix;

import emas.WebsignerApplet;

import ralremex.WebsignerAppletPdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

public class HandleRequest {
	/**
	 * Holds the last reply built by either sign method, and is replaced on every call.
	 */
	String response="";
	public String signDoc(Properties details)
	{
		System.out.println("inside signdoc");
		WebsignerApplet websignerapplet=new WebsignerApplet();
		// Each key read this way must be present, since getProperty returns null for a missing key
		// and trim then throws NullPointerException.
		String tbs=details.getProperty("datatosign").trim();
		String action=details.getProperty("signaction").trim();
		String filepath=details.getProperty("filepath").trim();
		String panNumberParam=details.getProperty("panNumberParam").trim();
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other text,
		// such as "yes", turns the expiry check off.
		boolean expirycheck=Boolean.parseBoolean(details.getProperty("expirycheck").trim());
		String issuername=details.getProperty("issuername").trim();
		String certclass=details.getProperty("certclass").trim();
		String certtype=details.getProperty("certtype").trim();
		System.out.println("calling open");
		websignerapplet.open(tbs,action,filepath,panNumberParam,expirycheck,issuername,certtype,certclass);
		// A null status becomes "failed", so the failed branch also covers a component that
		// reported nothing.
		String resp=Objects.toString(websignerapplet.getfinalStatus(), "failed");
		if (resp.equalsIgnoreCase("canceled")) {
			response="signing canceled";
		} else if (resp.equalsIgnoreCase("failed")) {
			response="signing failed";
		} else {
			// The reply starts with the bare signature, followed by key=value lines for the
			// certificate fields.
			response=websignerapplet.getGeneratedSignature()+"\nCommonName="+websignerapplet.getCommonNameOfSigner()+"\nSerialNo="+websignerapplet.getSerialNumber()+"\nIssuerCommonName="+websignerapplet.getIssuerCommonName()+"\nIssuedDate="+websignerapplet.getIssuedDate()+"\nExpiryDate="+websignerapplet.getExpiryDate()+"\nEmail="+websignerapplet.getEmail()+"\nCountry="+websignerapplet.getCountry()+
					"\nCertificateClass="+websignerapplet.getCertificateClass();
		}
		return response;
		
	}
	public String signPdf(Properties details)
	{
		System.out.println("inside signpdf");
		WebsignerAppletPdf websignerapplet=new WebsignerAppletPdf();
		String tbs=details.getProperty("datatosign").trim();
		String action=details.getProperty("signaction").trim();
		String outputpath=details.getProperty("outputpath").trim();
		String signType=details.getProperty("signtype").trim();
		// pageNo is the only setting that is not trimmed, so it may be passed on as null or with
		// surrounding spaces.
		String pageNo=details.getProperty("pageNo");
		boolean expirycheck=Boolean.parseBoolean(details.getProperty("expirycheck").trim());
		String coOrdinate=details.getProperty("coordinate").trim();
		String issuername=details.getProperty("issuername").trim();
		String certtype=details.getProperty("certtype").trim();
		String certclass=details.getProperty("certclass").trim();

		System.out.println("calling open");
		websignerapplet.open(tbs,action,outputpath,signType,coOrdinate,pageNo,expirycheck,issuername,certtype,certclass);
		String resp=Objects.toString(websignerapplet.getfinalStatus(), "failed");
		if (resp.equalsIgnoreCase("canceled")) {
			response="signing canceled";
		} else if (resp.equalsIgnoreCase("failed")) {
			response="signing failed";
		} else {
			// Unlike signDoc, this reply prefixes the signature with "Signature=", omits Email and
			// adds SubjectDN at the end.
			response="Signature="+websignerapplet.getGeneratedSignature()+"\nCommonName="+websignerapplet.getCommonName()+"\nSerialNo="+websignerapplet.getSerialNumber()+"\nIssuerCommonName="+websignerapplet.getIssuerCommonName()+"\nIssuedDate="+websignerapplet.getIssuedDate()+"\nExpiryDate="+websignerapplet.getExpiryDate()+"\nCountry="+websignerapplet.getCountry()+
					"\nCertificateClass="+websignerapplet.getCertificateClass()+"\nSubjectDN="+websignerapplet.getSubjectDN();
		}
		return response;
		
	}
	public static void main(String[] args) throws IOException
	{
		HandleRequest request=new HandleRequest();
		String req="C:\\Users\\user01\\Desktop\\f16_prop.txt";
		Properties propties=new Properties();
		InputStream is=new ByteArrayInputStream(req.getBytes());
		propties.load(is);

	}
	



}
