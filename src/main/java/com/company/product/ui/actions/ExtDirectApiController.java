/*
 * Serves GET /api by putting the holder's serialized remoting metadata into the model as
 * "response" and rendering the "stubJs" view, so clients can load the API description.
 */
package com.company.product.ui.actions;

import com.company.product.services.direct.ApiMetadataHolder;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/api")
public class ExtDirectApiController {

    @Autowired
    private ApiMetadataHolder apiMetadataHolder;

    /**
     * CrossOrigin lets pages from other origins fetch this API description.
     */
    @CrossOrigin
    @RequestMapping(method = RequestMethod.GET)
    public String getIndex(Locale locale, Model model) {
        model.addAttribute("response", apiMetadataHolder.getSerializedMetadata());
        return "stubJs";
    }

}
