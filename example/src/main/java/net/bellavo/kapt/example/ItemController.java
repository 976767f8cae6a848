/*
 * Example REST controller that gives the Spring MVC report request parameters, a path variable and
 * a JSON request body to describe, with CatalogItem as the returned type.
 */
package net.bellavo.kapt.example;

import java.util.Collections;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ItemController {

    /**
     * Because page has a defaultValue, Spring treats it as optional, while owner stays required by
     * default.
     */
    @GetMapping("/items")
    public List<CatalogItem> list(@RequestParam(defaultValue = "0") final int page, @RequestParam final String owner) {
        return Collections.emptyList();
    }

    @GetMapping("/items/{id}")
    public CatalogItem get(@PathVariable final long id) {
        return new CatalogItem();
    }

    /**
     * consumes limits this handler to requests whose content type is application/json.
     */
    @PostMapping(path = "/items", consumes = "application/json")
    public CatalogItem create(@RequestBody final CatalogItem item) {
        return item;
    }
}
