/*
 * Builds the root web page of the EDI REST service as a Vaadin view, stacking a header with logo
 * and title, an intro paragraph, an optional license warning banner, a column of links and a
 * footer. Spring supplies the application version through the constructor, and the static edi
 * service supplies both the license expiry count and the footer's license text. The page title is
 * computed separately on each navigation from the community-edition flag, so it never depends on
 * state held by the view.
 */
package taldelin.rest.vaadin;

import taldelin.AbstractEdiService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.Route;

import org.springframework.beans.factory.annotation.Value;

@Route("")
public class HomeView extends VerticalLayout implements HasDynamicTitle
{
    /**
     * Kept only for the footer line built in the constructor.
     */
    private final String version;

    /**
     * Spring resolves the app.version property into this parameter when it creates the view.
     */
    public HomeView(@Value("${app.version}") String version)
    {
        this.version = version;

        // Container styling
        getStyle().set("background-color", "#E1DFEE").set("padding", "1rem").set("min-height", "100%");
        setSpacing(true);
        setPadding(true);
        setDefaultHorizontalComponentAlignment(Alignment.START);

        // Header section
        VerticalLayout heroSection = new VerticalLayout();
        heroSection.setWidthFull();
        heroSection.setSpacing(false);
        heroSection.setPadding(false);
        heroSection.setDefaultHorizontalComponentAlignment(Alignment.CENTER);
        heroSection.getStyle()
                .set("background-color", "black")
                .set("padding", "1rem 0")
                .set("border-bottom", "1px solid #333");

        // Logo image
        Image logoImage = new Image("images/taldelin-logo.avif", "Lumora logo");
        logoImage.getStyle()
                .set("max-width", "200px")
                .set("height", "auto")
                .set("margin", "0 0 0.5rem 0");

        // Header title
        H1 title = new H1("Lumora Software");
        title.getStyle()
                .set("color", "white")
                .set("margin", "0")
                .set("text-align", "center");

        heroSection.add(logoImage, title);
        add(heroSection);

        // Intro text
        Paragraph intro = new Paragraph("""
                Lumora Software delivers a robust REST API
                that brings enterprise-grade EDI processing directly into your environment
                — no cloud uploads, no data exposure, no limits.
                """);
        intro.getStyle()
                .set("font-style", "italic")
                .set("text-align", "center")
                .set("max-width", "700px")
                .set("margin", "1.5rem auto");
        add(intro);

        // The same service instance is used later for the footer license text, so it is fetched
        // even when no warning can appear.
        AbstractEdiService service = AbstractEdiService.getEdiService();
        // Community edition has no expiry, so the day count is only read for other editions.
        if (!AbstractEdiService.isCommunityEdition())
        {
            int days = service.daysUntilExpiration();
            // The threshold is inclusive: 30 days still shows a banner, 31 days shows none.
            if (days <= DAYS_OF_WARNING)
            {
                String warningText = null;

                // Negative counts all share one message regardless of magnitude, covering both a
                // missing and an expired license.
                if (days < 0)
                {
                    warningText = "License is missing or has expired. Please update your license immediately.";
                }
                else if (days == 0)
                {
                    warningText = "License expires at the end of today, and EDI functions will not be available tomorrow.";
                }
                else if (days == 1)
                {
                    warningText = "License expires tomorrow, and EDI functions will not be available the following day.";
                }
                else if (days > 0)
                {
                    warningText = "License expires in " + days + " days. Please update your license. "
                            + "The EDI functions will not be available after the expiration date.";
                }

                if (warningText != null)
                {
                    // The banner is added at this point in the constructor, so it sits between the
                    // intro and the links.
                    Div warningBanner = new Div();
                    warningBanner.setWidthFull();
                    warningBanner.getStyle()
                            .set("background-color", "#FFF3CD")
                            .set("border", "1px solid #FFECB5")
                            .set("color", "#664D03")
                            .set("padding", "0.75rem 1rem")
                            .set("border-radius", "6px")
                            .set("margin", "1rem 0")
                            .set("font-weight", "600");

                    Icon warningIcon = VaadinIcon.WARNING.create();
                    warningIcon.getStyle().set("margin-right", "0.5rem");

                    Paragraph warningParagraph = new Paragraph(warningText);
                    warningParagraph.getStyle().set("margin", "0");

                    warningBanner.add(warningIcon, warningParagraph);
                    add(warningBanner);
                }
            }
        }

        // Useful links section
        VerticalLayout linksSection = new VerticalLayout();
        linksSection.setSpacing(false);
        linksSection.setPadding(false);
        linksSection.setDefaultHorizontalComponentAlignment(Alignment.START);

        Anchor companySite = new Anchor("https://www.lumora.example/", "Lumora website");
        companySite.setTarget("_blank");

        // These links are relative, so they resolve against the page's own URL; like the external
        // site, they open in a new browser tab.
        Anchor apiDoc = new Anchor("api", "API documentation");
        Anchor edis = new Anchor("listModels", "EDI models");
        Anchor metrics = new Anchor("metrics", "Operational and performance metrics");
        apiDoc.setTarget("_blank");
        edis.setTarget("_blank");
        metrics.setTarget("_blank");

        linksSection.add(companySite, apiDoc, edis, metrics);
        add(linksSection);

        // Footer
        VerticalLayout footer = new VerticalLayout();
        footer.setWidthFull();
        footer.setSpacing(false);
        footer.setPadding(true);
        footer.setDefaultHorizontalComponentAlignment(Alignment.CENTER);
        footer.getStyle()
                .set("margin-top", "2rem")
                .set("padding", "1rem")
                .set("background-color", "#F5F5F5")
                .set("border-top", "1px solid #CCC")
                .set("color", "#555")
                .set("font-size", "0.9rem");

        // Shown for every edition, since this runs outside the license branch.
        Paragraph licenseInfo = new Paragraph(service.getLicenseInfo());
        licenseInfo.getStyle().set("margin", "0");

        Paragraph versionInfo = new Paragraph("Version: " + version);
        versionInfo.getStyle()
                .set("margin", "0")
                .set("font-family", "monospace");

        footer.add(licenseInfo, versionInfo);
        add(footer);

        // With full size and BETWEEN spacing the children spread over the layout's height, which
        // pushes the footer to the bottom when the content is shorter than the window.
        setSizeFull();
        setJustifyContentMode(JustifyContentMode.BETWEEN);
    }

    /**
     * Called by the router on each navigation, so the edition is checked again every time and not
     * cached in the view.
     */
    @Override
    public String getPageTitle()
    {
        return "Lumora EDI API - " +
                (AbstractEdiService.isCommunityEdition() ? "Community" : "Enterprise") + " Edition";
    }

    /**
     * Number of days before expiry from which the home page starts warning; compared with <=
     * above.
     */
    public static final int DAYS_OF_WARNING = 30;
}
