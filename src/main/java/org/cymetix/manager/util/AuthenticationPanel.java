/*
 * Builds the credential form shown in the sign-in dialog. It has a description label, a card area
 * that holds either a username and password form or an API key field, and a remember checkbox that
 * starts ticked. Callers set the description and key, show the panel in a dialog, then read back
 * the key and the checkbox. The show methods return the panel, so they can be chained onto
 * construction. Clicking the description opens the first href link in its text in the external
 * browser.
 */
package org.cymetix.manager.util;

import java.awt.CardLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.openide.util.Exceptions;
import org.cymetix.kernal.io.IOUtilities;

public class AuthenticationPanel extends JPanel {

    /**
     * Card holding the key icon label and the API key field, registered under the name apikey.
     */
    private JPanel jAccessKeyPanel;
    private JTextField jAccessKeyTextField;
    private JPanel jCredentialTypePanel;
    private JLabel jDescriptionLabel;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JPasswordField jPasswordField1;
    private JCheckBox jRememberCheckBox;
    private JPanel jUsernamePasswordPanel;
    private JTextField jUsernameTextField;

    /**
     * Shows the apikey card, so the username and password card appears only after
     * showUsernameAndPassword is called.
     */
    public AuthenticationPanel() {
        initComponents();
        
        // The cards added in initComponents are "usernameandpassword" and "apikey"; the API key
        // card is shown first.
        CardLayout cl = (CardLayout) jCredentialTypePanel.getLayout();
        cl.show(jCredentialTypePanel, "apikey");

    }
        
    private void initComponents() {

        jDescriptionLabel = new javax.swing.JLabel();
        jRememberCheckBox = new javax.swing.JCheckBox();
        jCredentialTypePanel = new javax.swing.JPanel();
        jUsernamePasswordPanel = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jUsernameTextField = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jPasswordField1 = new javax.swing.JPasswordField();
        jAccessKeyPanel = new javax.swing.JPanel();
        jAccessKeyTextField = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();

        // The description label listens for clicks, but its handler acts only when the text
        // contains an anchor tag.
        jDescriptionLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 15)); // NOI18N
        jDescriptionLabel.setText(org.openide.util.NbBundle.getMessage(AuthenticationPanel.class, "AuthenticationPanel.jDescriptionLabel.text")); // NOI18N
        jDescriptionLabel.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                jDescriptionLabelMouseClicked(evt);
            }
        });

        jRememberCheckBox.setText(org.openide.util.NbBundle.getMessage(AuthenticationPanel.class, "AuthenticationPanel.jRememberCheckBox.text")); // NOI18N
        // Starts ticked, so signin saves an entered key unless the user unticks this box.
        jRememberCheckBox.setSelected(true);

        // CardLayout lets both credential forms share one area and shows one at a time by name.
        // The names used in add below must match those passed to show.
        jCredentialTypePanel.setLayout(new java.awt.CardLayout());

        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/044.png"))); // NOI18N
        jLabel2.setText(org.openide.util.NbBundle.getMessage(AuthenticationPanel.class, "AuthenticationPanel.jLabel2.text")); // NOI18N

        jUsernameTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 18)); // NOI18N
        jUsernameTextField.setText(org.openide.util.NbBundle.getMessage(AuthenticationPanel.class, "AuthenticationPanel.jUsernameTextField.text")); // NOI18N

        jLabel3.setText(org.openide.util.NbBundle.getMessage(AuthenticationPanel.class, "AuthenticationPanel.jLabel3.text")); // NOI18N

        jPasswordField1.setFont(new java.awt.Font("Helvetica Neue", 0, 18)); // NOI18N
        jPasswordField1.setText(org.openide.util.NbBundle.getMessage(AuthenticationPanel.class, "AuthenticationPanel.jPasswordField1.text")); // NOI18N

        javax.swing.GroupLayout jUsernamePasswordPanelLayout = new javax.swing.GroupLayout(jUsernamePasswordPanel);
        jUsernamePasswordPanel.setLayout(jUsernamePasswordPanelLayout);
        // Labels sit right-aligned in one column and fields in the next. The password field is
        // fixed at 273 pixels, and because that field group is not resizable, the username field
        // takes the same width.
        jUsernamePasswordPanelLayout.setHorizontalGroup(
            jUsernamePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 552, Short.MAX_VALUE)
            .addGroup(jUsernamePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jUsernamePasswordPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jUsernamePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(jLabel3)
                        .addComponent(jLabel2))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(jUsernamePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addComponent(jUsernameTextField)
                        .addComponent(jPasswordField1, javax.swing.GroupLayout.PREFERRED_SIZE, 273, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        // The 104-pixel gap sets the card's preferred height. Rows are baseline-aligned, so each
        // label lines up with its field's text.
        jUsernamePasswordPanelLayout.setVerticalGroup(
            jUsernamePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 104, Short.MAX_VALUE)
            .addGroup(jUsernamePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jUsernamePasswordPanelLayout.createSequentialGroup()
                    .addGap(12, 12, 12)
                    .addGroup(jUsernamePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel2)
                        .addComponent(jUsernameTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGap(18, 18, 18)
                    .addGroup(jUsernamePasswordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel3)
                        .addComponent(jPasswordField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(16, Short.MAX_VALUE)))
        );

        // This card name must match the string in showUsernameAndPassword.
        jCredentialTypePanel.add(jUsernamePasswordPanel, "usernameandpassword");

        jAccessKeyTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 18)); // NOI18N
        jAccessKeyTextField.setText(org.openide.util.NbBundle.getMessage(AuthenticationPanel.class, "AuthenticationPanel.jAccessKeyTextField.text")); // NOI18N

        jLabel5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/feather/key.png"))); // NOI18N
        jLabel5.setText(org.openide.util.NbBundle.getMessage(AuthenticationPanel.class, "AuthenticationPanel.jLabel5.text")); // NOI18N
        // Puts 8 pixels between the key icon and the label text.
        jLabel5.setIconTextGap(8);

        javax.swing.GroupLayout jAccessKeyPanelLayout = new javax.swing.GroupLayout(jAccessKeyPanel);
        jAccessKeyPanel.setLayout(jAccessKeyPanelLayout);
        // The key label is indented 49 pixels, and the field follows after an 18-pixel gap at a
        // fixed 395 pixels wide.
        jAccessKeyPanelLayout.setHorizontalGroup(
            jAccessKeyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jAccessKeyPanelLayout.createSequentialGroup()
                .addGap(49, 49, 49)
                .addComponent(jLabel5)
                .addGap(18, 18, 18)
                .addComponent(jAccessKeyTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 395, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jAccessKeyPanelLayout.setVerticalGroup(
            jAccessKeyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jAccessKeyPanelLayout.createSequentialGroup()
                .addGap(26, 26, 26)
                .addGroup(jAccessKeyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(jAccessKeyTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(49, Short.MAX_VALUE))
        );

        // This card name must match the string used in the constructor and in showAPIKey.
        jCredentialTypePanel.add(jAccessKeyPanel, "apikey");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The checkbox is indented 267 pixels. The card area, fixed at 552 wide, and the
        // description, fixed at 541 wide, both sit 78 pixels in.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(267, 267, 267)
                        .addComponent(jRememberCheckBox))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(78, 78, 78)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCredentialTypePanel, javax.swing.GroupLayout.PREFERRED_SIZE, 552, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jDescriptionLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 541, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(59, Short.MAX_VALUE))
        );
        // Stacks the description, the cards and the checkbox from top to bottom. The description
        // gets a fixed 119-pixel height whatever its text.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(32, 32, 32)
                .addComponent(jDescriptionLabel, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCredentialTypePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jRememberCheckBox)
                .addContainerGap(50, Short.MAX_VALUE))
        );
    }

    /**
     * Reads the link out of the label text. It finds the first href=" marker and looks for the
     * next double quote starting 10 characters after the h. The URL is the text between the
     * 6-character href=" prefix and that quote.
     */
    private void jDescriptionLabelMouseClicked(MouseEvent evt) {
        if(!jDescriptionLabel.getText().contains("<a")) return;
        try {
            int hrefStart = jDescriptionLabel.getText().indexOf("href=\"");
            int hrefEnd = jDescriptionLabel.getText().indexOf('"', hrefStart + 10);
            String url = jDescriptionLabel.getText().substring(hrefStart + "href=\"".length(), hrefEnd);
            IOUtilities.loadURLInExternalWebBrowser(new URL(url));
        } catch (MalformedURLException ex) {
            // A malformed link or a failed browser launch is reported through the NetBeans
            // exception handler; the click then does nothing more.
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Returns this so the call can be chained onto construction, as signin does.
     */
    public AuthenticationPanel showAPIKey(){
        CardLayout cl = (CardLayout) jCredentialTypePanel.getLayout();
        cl.show(jCredentialTypePanel, "apikey");
        return this;
    }

    public AuthenticationPanel showUsernameAndPassword(){
        CardLayout cl = (CardLayout) jCredentialTypePanel.getLayout();
        cl.show(jCredentialTypePanel, "usernameandpassword");
        return this;
    }

    /**
     * Returns the field text as typed, possibly empty. signin stores it only when it is non-empty
     * and remember is ticked.
     */
    public String getAPIKey(){
        return jAccessKeyTextField.getText();
    }
    /**
     * Replaces the field text; signin calls this with the stored key to prefill the dialog.
     */
    public void setAPIKey(String apiKey){
        jAccessKeyTextField.setText(apiKey);
    }
    public boolean isRememberCredentials(){
        return jRememberCheckBox.isSelected();
    }

    /**
     * Replaces the bundle description entirely. If the new text holds an href link, clicking the
     * label opens it through jDescriptionLabelMouseClicked.
     */
    public void setDescription(String description){
        jDescriptionLabel.setText(description);
    }

}
