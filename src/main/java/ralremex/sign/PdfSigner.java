/*
 * Signs a PDF with iText in append mode, adding one approval signature whose visible box is a
 * field on one page and is repeated as stamps on the other selected pages. sign reads the input
 * and opens a signing stamper. It sets the key, chain and sign date, turns the page selection into
 * an int array of page numbers and passes that array to setVisibleSignature. Closing the stamper
 * then computes the signature and writes the result. Errors while reading the PDF, loading the
 * image or font, or creating the stamper are printed and not thrown, while errors on close are
 * rethrown as IllegalStateException.
 */
package ralremex.sign;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;

import ralremex.WebsignerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

public class PdfSigner {
    // iText signs on one page: the field goes on pages[0], each other page shows its appearance as a locked stamp
    static void setVisibleSignature(PdfSignatureAppearance sap, PdfStamper stp, Rectangle rect, int[] pages, String name) {
        // pages must hold at least one number, or pages[0] throws; for example {2,4,6} puts the
        // field on page 2 and stamps on pages 4 and 6, and a page that appears again later in the
        // array gets one more stamp.
        sap.setVisibleSignature(rect, pages[0], name);
        try {
            // each call of getAppearance writes one more form into the PDF: the stamps share one
            PdfTemplate appearance = pages.length > 1 ? sap.getAppearance() : null;
            for (int j = 1; j < pages.length; j++) {
                PdfAnnotation stamp = new PdfAnnotation(stp.getWriter(), rect);
                stamp.put(PdfName.SUBTYPE, PdfName.STAMP);
                // The print flag makes the stamp print, and the locked flag stops viewers from
                // moving or deleting it; the stamp itself carries no signature.
                stamp.setFlags(PdfAnnotation.FLAGS_PRINT | PdfAnnotation.FLAGS_LOCKED);
                stamp.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance);
                stp.addAnnotation(stamp, pages[j]);
            }
        } catch (DocumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The signatureOnPage array passed in is ignored because it is rebuilt below from the page
     * count; isVisible false skips the box entirely.
     */
    public static void sign(final InputStream is, final OutputStream os,
                            final PrivateKey key, Certificate[] chain, final String ownerPassword,
                            final boolean isVisible, Rectangle signRectangle,
                            int[] signatureOnPage, String reason, String location,
                            String pagelevelselection,WebsignerResponse response) {
        PdfReader reader = null;
        // A blank or all-space password counts as none; otherwise the trimmed password is passed
        // as bytes in the default charset.
        if (ownerPassword != null && ownerPassword.trim().length() != 0) {
            try {
                reader = new PdfReader(is, ownerPassword.trim().getBytes());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                reader = new PdfReader(is);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }


        // If the read above failed, reader is still null here and this call throws
        // NullPointerException.
        System.out.println("appendable " +reader.isAppendable());
        PdfStamper stp = null;
        try {
            // '\0' keeps the input's PDF version, the null temp file keeps the work in memory, and
            // the final true appends to the file, so existing content and earlier signatures keep
            // their bytes.
            stp = PdfStamper.createSignature(reader, os, '\0', null, true);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (DocumentException ex) {
            ex.printStackTrace();
        }
        int pageCount=1;
        int totalPages = reader.getNumberOfPages();

        Image img=null;
        try { 
        	
        	// The image is looked up on the class path; if it is missing, getInstance fails, the
        	// error is printed and img stays null.
        	final URL imageURL = PdfSigner.class.getClassLoader().getResource("images/emsigner1.png");
            img = Image.getInstance(imageURL);
        }catch (Exception e1) {
            System.out.println("Error : " +e1.getLocalizedMessage());
        }
        
        BaseFont bf =null;
        
        try {
            bf = BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", true);
           
        }catch (Exception e1) {
            System.out.println("Error : " +e1.getLocalizedMessage());
        }
        
        img.setAbsolutePosition(350, 0);
        // Each pair is the min and max for one colour component, so pixels at 255 in every
        // component are drawn transparent.
        img.setTransparency(new int[] { 255, 255, 255, 255, 255, 255 });
        
        
        PdfSignatureAppearance sap = stp.getSignatureAppearance();
        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
        sap.setSignDate(Calendar.getInstance());
        
        // random bytes used as the signature field name
        Random random = new Random();
        // 20 bytes encode to a 28-character Base64 name, which makes a clash with an existing
        // field name on the same document unlikely.
        byte signnamebytes[] = new byte[20];
        random.nextBytes(signnamebytes);



        String pageNumber="";
        List<Integer> pagesToBeSignedList = new ArrayList<Integer>();
        int pageToBeSigned=0;
        int i=0;
        System.out.println("tot:"+totalPages);
        
        // Collects 1..totalPages in order, and the contains check blocks duplicates; only the
        // empty-selection case below uses this list.
        for (int j=1; j <= totalPages; j++) {
            pageToBeSigned=j;

            if (pageToBeSigned > 0 && !pagesToBeSignedList.contains(pageToBeSigned)) {
                System.out.println("pagetbs"+pageToBeSigned);
                pagesToBeSignedList.add(pageToBeSigned);

            }
        }

        if(pagesToBeSignedList!=null){
        	System.out.println("list::"+pagesToBeSignedList.size());
            // Replaces the caller's array: for 3 pages it becomes {1,2,3}, so the field lands on
            // page 1 and pages 2 and 3 get stamps.
            signatureOnPage = new int[pagesToBeSignedList.size()];
            for (Integer pageToSign : pagesToBeSignedList) {
                signatureOnPage[i] = pageToSign;

                i++;
            }
    	}

        
        if (isVisible) {
        	// The selection is not checked for null, so a null value throws NullPointerException
        	// here, and sign does not catch it.
        	if(pagelevelselection.isEmpty()){
        		try {
                    setVisibleSignature(sap, stp, signRectangle,signatureOnPage, Base64.encodeBase64String(signnamebytes));
                    sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

                }
                catch (IllegalArgumentException ex) {
                	ex.printStackTrace();
                }
        		
        	}	
        
        	else{

        		List<Integer> pagesList = new ArrayList<Integer>();
                int[] pages=new int[totalPages];
                int[] page=new int[1];
        		int[] multipages = null;  

                // The split is only used in the comma-list case; a keyword yields a one-element
                // array that stays unused.
                String[] pageLevel = pagelevelselection.split(",");
                multipages = new int[pageLevel.length];

                List<Rectangle> signRect=new ArrayList<Rectangle>();  

        		if(pagelevelselection.equalsIgnoreCase("first")){

                    // pages is sized to the page count, but only its first slot is copied into the
                    // one-element array that is passed on.
                    pages[0]=1;
                    page[0]=pages[0];

                    setVisibleSignature(sap, stp, signRectangle,page, Base64.encodeBase64String(signnamebytes));

        		}
                else if(pagelevelselection.equalsIgnoreCase("last")){

                    pages[0]=totalPages;
                    page[0]=pages[0];

                    setVisibleSignature(sap, stp, signRectangle,page, Base64.encodeBase64String(signnamebytes));

                }
                else if(pagelevelselection.equalsIgnoreCase("all")){
                	// For 4 pages this fills {1,2,3,4}, using every slot of pages.
                	for (int j=0; j < totalPages; j++) {   
                        pages[j]=j+1;
                 
                }

            setVisibleSignature(sap, stp, signRectangle,pages, Base64.encodeBase64String(signnamebytes));

                }
                else if(pagelevelselection.equalsIgnoreCase("even")){

                		// A one-page document has no even page, so it is rejected before evenpages
                		// is built, and sign does not catch the exception.
                		if(totalPages<2){
                		System.out.println("invalid page no");

                		throw new IllegalArgumentException("invalid page no");

                	}else{
                        // totalPages/2 is exactly the number of even pages: 5 pages give {2,4},
                        // and 6 pages give {2,4,6}.
                        int[] evenpages=new int[totalPages/2];
                        System.out.println("total pages: "+totalPages);
                        int k=0;
                        for (int j=1; j <= totalPages; j++) {
                            if(j%2==0){
                                evenpages[k]=j;
                                System.out.println("k:"+k);
                                k++;
                                System.out.println("page to sign: "+pages[k]);

                            }
                        }
                    System.out.println("pages:"+pages);
                	setVisibleSignature(sap, stp, signRectangle,evenpages, Base64.encodeBase64String(signnamebytes));

                    	}
                    		
                }
                else if(pagelevelselection.equalsIgnoreCase("odd")){

                    // Odd pages are gathered in a list because their count rounds up: 5 pages give
                    // {1,3,5}.
                    for (int j=1; j <= totalPages; j++) {
                    if(j%2!=0){

                        pagesList.add(j);

                    }
                  }
                int[] oddpages=new int[pagesList.size()];
                for(int j=0;j<pagesList.size();j++){
                    oddpages[j]=pagesList.get(j);

                }

            setVisibleSignature(sap, stp, signRectangle,oddpages, Base64.encodeBase64String(signnamebytes));

                }
                else{

                    // Listed order is kept, so the first page named gets the field: "3,1" puts the
                    // field on page 3 and a stamp on page 1. A non-number throws
                    // NumberFormatException without being caught, and so does " 2" after a comma,
                    // because the parts are not trimmed.
                    for(int j=0;j<pageLevel.length;j++){

    					System.out.println("page "+pageLevel[j]);
    					multipages[j]=Integer.valueOf(pageLevel[j]);

    					  signRect.add(signRectangle);
    				}

					setVisibleSignature(sap, stp, signRectangle,multipages, Base64.encodeBase64String(signnamebytes));

               }
        
        }
        }
        // Marks an approval signature that leaves the document open to later signatures; this has
        // to be set before close, when the signature is written.
        sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

        try {
            // Closing computes the signature and finishes writing the signed PDF to os; failures
            // are rethrown unchecked, so generator's catch turns them into an error string.
            stp.close();
        } catch (DocumentException ex) {
            throw new IllegalStateException(ex);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }


    }
}
