package com.velleren.cameratrigger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Notification email sent over SMTP with authentication. The server comes from AppShared.PrefSmtpHost,
 * PrefSmtpPort and PrefSmtpSsl; the body is the first part of a multipart message and each attached
 * file follows as its own part.
 */
public class AppMail {

	private String mUser;
	private String mPassword;
	private String mSubject;
	private String mBody;
	private ArrayList<String> mAttachments = new ArrayList<String>();

	public AppMail(String user, String password, String subject, String body) {
		mUser = user;
		mPassword = password;
		mSubject = subject;
		mBody = body;
	}

	public void addAttachment(String filePath) {
		mAttachments.add(filePath);
	}

	public boolean send(String from, ArrayList<String> to) {
		return send(from, to.toArray(new String[to.size()]));
	}

	/**
	 * Returns true once the server has accepted the message; any failure (bad address, refused login,
	 * no connection) is printed and gives false.
	 */
	public boolean send(String from, String[] to) {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", AppShared.PrefSmtpHost);
			props.put("mail.smtp.port", AppShared.PrefSmtpPort);
			props.put("mail.smtp.auth", "true");
			if (AppShared.PrefSmtpSsl) {
				props.put("mail.smtp.ssl.enable", "true");
			} else {
				props.put("mail.smtp.starttls.enable", "true");
			}

			Session session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUser, mPassword);
				}
			});

			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			for (String address : to) {
				msg.addRecipient(Message.RecipientType.TO, new InternetAddress(address.trim()));
			}
			msg.setSubject(mSubject);
			msg.setSentDate(new Date());

			Multipart multipart = new MimeMultipart();
			MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setText(mBody);
			multipart.addBodyPart(bodyPart);
			for (String filePath : mAttachments) {
				MimeBodyPart filePart = new MimeBodyPart();
				filePart.setDataHandler(new DataHandler(new FileDataSource(filePath)));
				filePart.setFileName(new File(filePath).getName());
				multipart.addBodyPart(filePart);
			}
			msg.setContent(multipart);

			Transport.send(msg);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
