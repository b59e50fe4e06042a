package lunchbox;

import dortatia.Vector3dEditor;
import dortatia.ui.PropertyEditorSheet;

import java.awt.geom.Rectangle2D;
import java.beans.DefaultPersistenceDelegate;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyEditorManager;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.logging.Logger;

import javax.vecmath.Vector3d;

/**
 * Demo bean whose properties fire PropertyChangeEvents
 * and which can be written as XML using XMLEncoder.
 * @see BagelBeanInfo
 */
public class Bagel implements Serializable {
    private static final long serialVersionUID = 1054290155391740179L;
    private static final String beanName = "LunchBox.Bagel"; //see BagelBeanInfo.getBeanClassName()
    final static Logger logger = Logger.getLogger(beanName);

    boolean toasted;
    
    Fruit fruit = Fruit.APPLE;
    
    /** transient field, not serialized */
    transient double price; 
    
    boolean filledWithSmokedSalmon = false;
    
    /** Described in BagelBeanInfo */
    boolean filledWithCreamCheese = false;
    
    String channelName = "YummyBagel";

    /** Edited with Vector3dEditor */
    Vector3d veccy = new Vector3d();

    /** Bread type, not in BagelBeanInfo */
    String bread = "Plain";
    
    /** The rectangle to fit the label text, not in BagelBeanInfo */
    Rectangle2D.Double labelBounds;
    
    String [] fillings = {"one", "two", "three"};
    
    boolean selected = false;
    
    
    public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		boolean oldSelected = this.selected;
		this.selected = selected;
        propertySupport.firePropertyChange("selected", oldSelected, selected);
	}

    Object [] weights = {1.0, 1.5, 2};


	static final String[] BREAD_TYPES = { "Plain", "Rye", "Wheat", "Brown" };
    
    public static void main(String[] args) {
        System.out.printf("Hello from Bagel\n");
        Bagel  bagel = new Bagel();
        PropertyEditorSheet pes = new PropertyEditorSheet(bagel);
        pes.setVisible(true);
        //Logs generic property changes
        ChangeLogger changeLogger = new ChangeLogger();
        bagel.addPropertyChangeListener(changeLogger);
        bagel.setLabelBounds(new Rectangle2D.Double(1,2,3,4));
        //use custom persistence
        System.out.printf("labelBounds as XML\n %s\n", toXml(bagel.getLabelBounds()));
        System.out.printf("bagel as XML\n %s\n", toXml(bagel));
        bagel.setLabelBounds(new Rectangle2D.Double(5,6,7,8));
        System.out.printf("labelBounds as XML\n %s\n", toXml(bagel.getLabelBounds()));
        System.out.printf("bagel as XML\n %s\n", toXml(bagel));
        try {Thread.sleep(2000);} catch (InterruptedException e) {}
        System.out.printf("Bye from Bagel\n");
    }



    /**
     * Writes serializable Object as XML using XMLEncoder
     * @return xml String
     */
    static String toXml(Object object){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(baos);
        encoder.setPersistenceDelegate(java.awt.geom.Rectangle2D.Double.class, 
                new DefaultPersistenceDelegate(new String[] { "x", "y", "width", "height"}));
        encoder.writeObject(object);
        encoder.close();
        return baos.toString();
    }




    /**
     *  Default values specified in constructor.
     */
    public Bagel() { 
        labelBounds = new Rectangle2D.Double(10,20,30,40);
        PropertyEditorManager.registerEditor(Vector3d.class, Vector3dEditor.class);
        toasted = false;
        price = 1.5;
    }
    

    @Override
    public String toString() {
        return String.format("Bagel(channelName=%s toasted=%s filledWithSmokedSalmon=%s)\n", 
                channelName, toasted, filledWithSmokedSalmon);
    }
    


    /**
     * @return the toasted
     */
    public boolean isToasted() {
        return toasted;
    }

    
    public void setToasted(boolean newValue) {
        boolean oldValue = this.toasted;
        this.toasted = newValue;
        propertySupport.firePropertyChange("toasted", oldValue, newValue);
    }




    /**
     * @return the price
     */

    public double getPrice() {
        return price;
    }



    /**
     * @param newvalue the price
     */
    public void setPrice(double newvalue) {
        double oldvalue = this.price;
        this.price = newvalue;
        propertySupport.firePropertyChange("price", oldvalue, price); 
    }


 
    /**
     * @return weights
     */
    public Object[] getWeights() {
        return weights;
    }






    public boolean isFilledWithSmokedSalmon() {
        return filledWithSmokedSalmon;
    }



    public void setFilledWithSmokedSalmon(boolean filledWithSmokedSalmon) {
        boolean oldVal = this.filledWithSmokedSalmon;
        this.filledWithSmokedSalmon = filledWithSmokedSalmon;
        propertySupport.firePropertyChange("filledWithSmokedSalmon", oldVal, filledWithSmokedSalmon);
    }



    public boolean isFilledWithCreamCheese() {
        return filledWithCreamCheese;
    }



    public void setFilledWithCreamCheese(boolean filledWithCreamCheese) {
        boolean oldVal = this.filledWithCreamCheese;
        this.filledWithCreamCheese = filledWithCreamCheese;
        propertySupport.firePropertyChange("filledWithCreamCheese", oldVal, filledWithCreamCheese);
    }



    public Vector3d getVeccy() {
        return veccy;
    }



    public void setVeccy(Vector3d veccy) {
        Vector3d oldVal = this.veccy;
        this.veccy = veccy;
        propertySupport.firePropertyChange("veccy", oldVal, veccy);
    }



    public String getName() {
        return channelName;
    }



    public void setName(String channelName) {
        String oldVal = this.channelName;
        this.channelName = channelName;
        propertySupport.firePropertyChange("name", oldVal, channelName);
    }

    /**
     * Get the value of labelBounds
     * @return the value of labelBounds
     */
    public Rectangle2D.Double getLabelBounds() {
        return labelBounds;
    }
    
    /**
     * Set the value of labelBounds
     * @param labelBounds new value of labelBounds
     */
    public void setLabelBounds(Rectangle2D.Double labelBounds) {
        Rectangle2D.Double oldVal = this.labelBounds;
        this.labelBounds = labelBounds;
        propertySupport.firePropertyChange("labelBounds", oldVal, labelBounds);
    }
    
    /**
     * Get the value of fruit
     * @return the value of fruit
     */
    public Fruit getFruit() {
        return fruit;
    }
    
    /**
     * Set the value of fruit
     * @param fruit new value of fruit
     */
    public void setFruit(Fruit fruit) {
        Fruit oldVal = this.fruit;
        this.fruit = fruit;
        propertySupport.firePropertyChange("fruit", oldVal, fruit);
    }

    /**
     * Get the value of bread 
     * @return the value of bread
     */
    public String getBread() {
        return bread;
    }

    /**
     * Set the value of bread
     * @param bread is a String for now
     */
    public void setBread(String bread) {
        String oldVal = this.bread;
        this.bread = bread;
        propertySupport.firePropertyChange("bread", oldVal, bread);
    }
    
    public String[] getBreadTypes() {
    	return BREAD_TYPES;
    }
    
    /**
     * @return fillings
     */
    public String [] getFillings() {
        return fillings;
    }
    
    public String getFilling(int i) {
    	return fillings[i];
    }
    

	public void setFillings(String [] aValue) {
    	fillings = aValue;
    }
    
    public void setFilling(int i, String aValue) {
    	fillings[i] = aValue;
    }
    
    
    /** The PropertyChangeSupport instance */
    private transient PropertyChangeSupport propertySupport = 
            new PropertyChangeSupport(this);
    
    /**
     * Adds a PropertyChangeListener to the listener list.
     * Listener is registered for all properties.
     * @param listener  The PropertyChangeListener to be added
     */

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.addPropertyChangeListener(listener);
    }
    
    /**
     * Removes a PropertyChangeListener from the listener list.
     * This removes a PropertyChangeListener that was registered for all properties.
     * @param listener  The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.removePropertyChangeListener(listener);
    }
    
    /**
     * Fires a property change to all registered listeners.
     * @param propertyName property name
     * @param oldValue old value
     * @param newValue new value
     */
    protected void firePropertyChange(String propertyName, Object oldValue,
            Object newValue) {
        propertySupport.firePropertyChange(propertyName, oldValue, newValue);
    }
    private transient VetoableChangeSupport vetoableSupport = 
            new VetoableChangeSupport(this);

    /** The support objects are transient: a bean read back gets new ones */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        propertySupport = new PropertyChangeSupport(this);
        vetoableSupport = new VetoableChangeSupport(this);
    }
    
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        vetoableSupport.addVetoableChangeListener(listener);
    }
    
    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        vetoableSupport.removeVetoableChangeListener(listener);
    }
    
    protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue) throws PropertyVetoException {
        vetoableSupport.fireVetoableChange(propertyName, oldValue, newValue);
    }


}
