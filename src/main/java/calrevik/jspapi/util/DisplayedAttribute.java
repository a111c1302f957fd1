package calrevik.jspapi.util;

/**
 * Cette classe permet de regrouper les informations necessaires a la facilatation de l'affichage
 * des attributs. Une instance de cette classe peut encapsuler soit :
 * <ul>
 * <li>une chaine de caracteres</li>
 * <li>un lien (hypertexte)</li>
 * </ul>
 * en indiquant si l'information est un lien ou pas. Meme dans le cas d'un lien hypertexte,
 * La section d'information de cette instance est disponible par les methodes.
 * <p> Aucune notion de formatage n'est directement prise en compte
 * par cette classe. Les valeurs passees a cette classe sont tout simplement stockees
 */
public class DisplayedAttribute {
	/**
	 * Values are stored exactly as passed, with no copy or check, and null is accepted for every
	 * field.
	 */
	private String name;
	private String value;
	private boolean url = false;
	private String urlValue;
	
	/**
	 * A plain text attribute: url is false and urlValue is null.
	 */
	public DisplayedAttribute(String name, String value){
		this(name, value, false, null);
	}
	
	/**
	 * @param name Le nom de l'attribut (display name)
	 * @param value La valeur de l'attribut a afficher
	 * @param url vrai si l'information est un lien hypertexte
	 * @param urlValue la valeur du lien hypertexte
	 */
	public DisplayedAttribute(String name, String value, boolean url,String urlValue){
		this.name = name;
		this.value = value;
		this.url = url;
		this.urlValue = urlValue;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Indique si la section information de cette instance est un lien hypertexte
	 */
	public boolean isUrl() {
		return url;
	}

	/**
	 * Retourne la valeur du lien de cette instance, telle qu'elle a ete passee au constructeur
	 * (null avec le constructeur a deux parametres).
	 */
	public String getUrlValue() {
		return urlValue;
	}

	


}
