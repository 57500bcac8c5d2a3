package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.FormValidationException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Map;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;

public abstract class AbstractFormResource<T> extends APIResourceBase {

    @Put
    @Post
    public Representation processForm(Representation entity) throws ConfigValueException, AppException {
        // Order: build the form from the data, init it, prepare it, validate and store the values,
        // create the bean, validate the bean, then process. prepareForm runs after init so it can
        // fill options such as selects.
        Map<String, Object> data = ResourceUtil.parseJSON(entity);
        Config form = createForm(data);
        form.init();
        prepareForm(form, data);

        ConfigValues formData = new ConfigValues(form, data);

        String formId = ResourceUtil.getFormKey(form);
        // A failed validation throws before any bean is created, and the errors are left in
        // messages.
        if (!form.validate(formId, formData, messages)) {
            throw new FormValidationException();
        }
        form.set(formId, formData, messages);

        T bean = createBean(form);
        doValidateBean(form, bean);

        // pokud je parametr test, tak se formular nezpracuje, pouze se vrati vysledek validace
        if (!ResourceUtil.hasParam(getReference(), "test")) {
            doProcessForm(form, bean);
        }
        return jsonResult();
    }

    @Get
    public Representation getForm() throws ConfigValueException, AppException {
        // Null data asks only for the form schema.
        Config form = createForm(null);
        prepareForm(form, null);
        return ResourceUtil.createFormDefinition(form);
    }

    /**
     * Umoznuje nastavit formular, pokud potrebuje dotahnout z DB nejake dalsi data pro napr. select
     *
     * @param form
     * @param data - data z formulare, muze byt null, pokud se pouze nacita schema formulare
     * @throws ConfigValueException
     */
    protected void prepareForm(Config form, Map<String, Object> data) throws ConfigValueException, AppException {
    }

    /**
     * Vytvori schema formulare, pokud jsou data == null, tak se bude
     * vracet pouze schema formulare
     *
     * @param data
     * @return
     * @throws ConfigValueException
     */
    protected abstract Config createForm(Map<String, Object> data) throws ConfigValueException, AppException;

    /**
     * Vytvori bean ktery je pak posilan do doProcessForm(...) metody
     *
     * @param form
     * @return
     * @throws ConfigValueException
     */
    protected abstract T createBean(Config form) throws ConfigValueException, AppException;

    /**
     * Validuje bean ktery byl vytvoren ve funkci createBean(...)
     *
     * @param form
     * @param bean
     * @throws AppValidationException
     */
    protected void doValidateBean(Config form, T bean) throws AppValidationException {
    }

    /**
     * Runs only after form and bean validation pass and when "test" is absent.
     */
    protected abstract void doProcessForm(Config form, T bean) throws AppException;
}
