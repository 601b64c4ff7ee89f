package br.com.belvenix.velotrack.app.bean;

/**
 * The user that the server's login returned. An id of -1 means nobody is logged in.
 */
public class Usuario {

    private int id;
    private String descUidRetorno;
    private int customerId;
    private String customerColor;

    public Usuario(int id, String descUidRetorno, int customerId, String customerColor) {
        this.id = id;
        this.descUidRetorno = descUidRetorno;
        this.customerId = customerId;
        this.customerColor = customerColor;
    }

    public int getId() {
        return id;
    }

    public String getDescUidRetorno() {
        return descUidRetorno;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerColor() {
        return customerColor;
    }
}
