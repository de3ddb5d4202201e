package com.fensalor.deploy.app;

import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/** The @Startup singleton of the test EAR: the stock, filled when it is created. */
@Singleton
@Startup
public class StockBean implements Stock {
    private List<String> items;

    @PostConstruct
    void fill() {
        items = Arrays.asList("tea", "coffee");
    }

    public String take(String item) {
        return items.contains(item) ? item : "no " + item;
    }
}
