/*
 * Checks that IntrospectorFactory gives a handler method's parameter names and a field's raw type
 * with its generic arguments, using the ShopController fixture.
 */
package net.bellavo.kapt.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import net.bellavo.kapt.fixture.ShopController;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Pageable;

class IntrospectorFactoryTest {

    @Test
    void memberDetails() throws Exception {
        // The method is found through the exact parameter list, including both Pageable
        // parameters.
        final MethodInfo list = IntrospectorFactory.getMethodInfo(ShopController.class.getMethod("list",
                int.class, String.class, String.class, Pageable.class, Pageable.class)).get();
        assertEquals(Arrays.asList("limit", "query", "tenant", "pageable", "otherPageable"), list.getParamNames());

        final FieldInfo stock = IntrospectorFactory.getClassInfo(ShopController.class).getField("stock").get();
        // The type is the raw name only; the generic arguments come separately, with int boxed to
        // Integer.
        assertEquals("java.util.Map", stock.getType());
        assertEquals(Arrays.asList("java.lang.String", "java.lang.Integer"), stock.getTypeParams());
    }
}
