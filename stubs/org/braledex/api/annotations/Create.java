// Stand-in for the framework's API description annotation @Create.
package org.braledex.api.annotations;

import org.braledex.api.enums.CreateMode;

/**
 * Describes the create operation.
 */
public @interface Create {
    Operation operationDescription();

    CreateMode[] modes();
}
