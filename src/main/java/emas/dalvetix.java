/*
 * Shows a Websigner for a fixed "sign" request, waits ten seconds and prints the response
 * signature. It then returns the constant "signedData" rather than that signature.
 */
package emas;

import emas.sign.Websigner;

public class dalvetix {

public static String myApp(String tbs) {


        WebsignerResponse res = new WebsignerResponse(null);
        WebsignerRequest req = new WebsignerRequest(tbs, "sign", "", "AAAPA1234A");
        (new Websigner(req, res)).setVisible(true);
        try {
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
        
        }
        System.out.println("Main result "+res.getSignature());
        return "signedData";
}



    public static void main(String[] args) {
        dalvetix.myApp("vasdfsdfr");


}



}
