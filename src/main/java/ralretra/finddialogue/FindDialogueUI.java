/*
 * Builds the find/replace dialog's components and GroupLayout and has no behaviour of its own:
 * buttons get only text and action commands, and a subclass attaches the actions. The fields are
 * protected so that a subclass can read the text fields and checkboxes and replace the button
 * actions. The constructor runs initComponents, which ends in pack, and only then centres the
 * dialog, because centring needs the packed size.
 */
package ralretra.finddialogue;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FindDialogueUI extends JDialog {

    
    protected JButton cancel_button;
    protected JLabel find_label;
    protected JButton find_next_button;
    protected JButton find_previous;
    protected JTextField find_text;
    protected JCheckBox match_case;
    protected JCheckBox match_regex;
    protected JButton replace_all_button;
    protected JButton replace_button;
    protected JLabel replace_label;
    protected JTextField replace_text;
    protected JCheckBox whole_word;


    public FindDialogueUI(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Centres on the whole screen, not on the parent frame. For example, a 1920x1080 screen
        // and a 500x200 dialog give (960-250, 540-100) = (710, 440).
        Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((dim.width/2-getSize().width/2), ((dim.height/2-getSize().height/2)));
    }

    /**
     * Every component is created before any layout call, because the GroupLayout groups below
     * reference them directly.
     */
    private void initComponents() {

        find_text = new JTextField();
        find_next_button = new JButton();
        replace_button = new JButton();
        replace_all_button = new JButton();
        cancel_button = new JButton();
        find_label = new JLabel();
        replace_text = new JTextField();
        replace_label = new JLabel();
        match_case = new JCheckBox();
        whole_word = new JCheckBox();
        find_previous = new JButton();
        match_regex = new JCheckBox();

        // Closing from the window frame disposes the dialog, just as the subclass's Cancel action
        // does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The size stays at what pack computes, since the layout is not meant to be stretched by
        // the user.
        setResizable(false);

        find_next_button.setText("Find Next");
        find_next_button.setActionCommand("find");

        replace_button.setText("Replace");
        replace_button.setActionCommand("replace");

        replace_all_button.setText("Replace All");
        replace_all_button.setActionCommand("replace all");

        cancel_button.setText("Cancel");
        cancel_button.setActionCommand("cancel");

        find_label.setText("Find");

        replace_label.setText("Replace");

        match_case.setText("Match Case");

        whole_word.setText("Match Whole Word");

        find_previous.setText("Find Previous");

        match_regex.setText("Match regex");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally there are three columns: right-aligned labels; a stretchable column of text
        // fields over the checkbox row, with 18-pixel gaps and a fixed 174-pixel gap after
        // match_regex; then the buttons. The button groups are non-resizable while each button may
        // grow to Short.MAX_VALUE, so all five buttons take the width of the widest.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(find_label, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(replace_label, javax.swing.GroupLayout.Alignment.TRAILING))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(replace_text)
                            .addComponent(find_text)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(match_case)
                                .addGap(18, 18, 18)
                                .addComponent(whole_word)
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addGap(18, 18, 18))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(match_regex)
                        .addGap(174, 174, 174)))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(replace_all_button, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addComponent(find_next_button, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(replace_button, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cancel_button, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(find_previous, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Vertically, four baseline-aligned rows each pair fields or checkboxes with one button.
        // Find Next is beside the find field, Find Previous beside the replace field, Replace
        // beside the checkboxes and Replace All beside match_regex. Cancel sits alone below, and
        // the final gap absorbs any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(find_text, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(find_next_button)
                    .addComponent(find_label))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(replace_text, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(replace_label)
                    .addComponent(find_previous))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(match_case)
                    .addComponent(replace_button)
                    .addComponent(whole_word))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(replace_all_button)
                    .addComponent(match_regex))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancel_button)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to the layout's preferred size; the constructor's centring reads this
        // size through getSize.
        pack();
    }

}
