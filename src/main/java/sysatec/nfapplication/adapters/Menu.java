package sysatec.nfapplication.adapters;

/**
 * One menu row of an event: name and price.
 */
public class Menu {
    public String name;
    public int price;

    public Menu(String name, int price) {
        this.name = name;
        this.price = price;
    }
}
