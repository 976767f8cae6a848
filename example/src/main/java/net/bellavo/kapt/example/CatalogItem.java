/*
 * Example JPA entity with an id, a persistent field and a transient field.
 */
package net.bellavo.kapt.example;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

@Entity
public class CatalogItem {

    @Id
    private long id;
    private String name;
    @Transient
    private String label;
}
